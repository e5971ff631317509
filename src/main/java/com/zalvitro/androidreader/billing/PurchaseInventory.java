/*
 * Collects the SKU details and purchases found by one inventory query, each keyed by SKU, and
 * tracks server verification of the purchases. verifyAllPurchases resets each purchase to PENDING
 * and sends one verification request for it. As results come in, updateVerificationState records
 * each one and calls the listener once no purchase is still PENDING. getVerifiedPurchases and
 * getSkuDetails give the SKU-keyed maps that EditionList applies.
 */
package com.zalvitro.androidreader.billing;

import utils.Base64Encoder;
import utils.Logger;

import api.ApiRequestSender;
import api.VerificationFinishedListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PurchaseInventory
{
	private Map skuDetails = new HashMap();
	private Map purchases = new HashMap();

	private PurchaseInventory()
	{
		// Create using factory method
	}

	public static PurchaseInventory create()
	{
		return new PurchaseInventory();
	}

	/**
	 * A second detail or purchase for the same SKU replaces the first.
	 */
	void addSkuDetails(com.android.billingclient.api.SkuDetails details)
	{
		skuDetails.put(details.getSku(), details);
	}

	public void addPurchase(Purchase purchase)
	{
		purchases.put(purchase.getSku(), purchase);
	}

	public Map getSkuDetails()
	{
		return skuDetails;
	}

	/**
	 * Returns the purchases map's key set, which is a view of the map, not a copy. BillingHelper
	 * copies it into a new list before using it.
	 */
	Set getPurchaseSkus()
	{
		return purchases.keySet();
	}

	public Purchase getPurchase(String sku)
	{
        return (Purchase) purchases.get(sku);
    }

    public Map getVerifiedPurchases()
    {
        Map verifiedPurchases = new HashMap();
        for (Object purchaseObj : purchases.entrySet())
        {
            Map.Entry entry = (Map.Entry) purchaseObj;
            Purchase purchase = (Purchase) entry.getValue();
            // Throws if a purchase has a null state, so every purchase here is expected to have
            // one. createInstance sets PENDING.
            if (purchase.getVerificationState().equals(Purchase.VerificationState.VERIFIED))
            {
                verifiedPurchases.put(purchase.getSku(), purchase);
            }
        }
        return verifiedPurchases;
    }

    /**
     * Builds four parameters: the Base64 purchase JSON, then the quoted Base64 signature, the
     * quoted verification type and the quoted Base64 package name, in that order. It sends them as
     * one call to "AppApi.purchasing.verifyPurchaseReceipt".
     */
    public void sendVerificationRequest(Purchase purchase, String verificationType, ApiRequestSender requestSender)
    {
        String inAppPurchaseData = purchase.getOriginalJson();
        String inAppDataSignature = purchase.getSignature();
        String packageName = purchase.getPackageName();

        String[] params = new String[4];
        params[0] = Base64Encoder.encode(inAppPurchaseData);
        params[1] = "\"" + Base64Encoder.encode(inAppDataSignature) + "\"";
        params[2] = "\"" + verificationType + "\"";
        params[3] = "\"" + Base64Encoder.encode(packageName) + "\"";

        requestSender.sendRequest("AppApi.purchasing.verifyPurchaseReceipt", params);
        Logger.info("PurchaseInventory", "Sent verification request for purchase with details: type=" + verificationType
                + "; sku=" + purchase.getSku()
                + "; purchaseData=" + purchase.getOriginalJson()
                + "; signature=" + purchase.getSignature());
    }

    public void verifyAllPurchases(ApiRequestSender requestSender)
    {
        for (Object purchaseObj : purchases.values())
        {
            Purchase purchase = (Purchase) purchaseObj;
            // Each purchase is reset to PENDING before its request is sent, so
            // updateVerificationState waits for every response to this round.
            purchase.setVerificationState(Purchase.VerificationState.PENDING);
            sendVerificationRequest(purchase, "postInventoryQuery", requestSender);
        }
    }

    public void failAllPurchases()
    {
        for (Object purchaseObj : purchases.values())
        {
            Purchase purchase = (Purchase) purchaseObj;
            purchase.setVerificationState(Purchase.VerificationState.FAILED);
        }
    }

    /**
     * An unknown SKU is ignored.
     */
    public void setVerificationState(String sku, Purchase.VerificationState state)
    {
        if (purchases.containsKey(sku))
        {
            ((Purchase) purchases.get(sku)).setVerificationState(state);
        }
    }

    /**
     * Records the result, then scans all purchases and fires the listener only when none is
     * PENDING, counting FAILED ones for a warning. For example, with states VERIFIED, FAILED and
     * PENDING there is no callback. When the last one turns VERIFIED, the listener fires and one
     * failure is logged. An empty inventory fires the listener at once.
     */
    public void updateVerificationState(String sku, Purchase.VerificationState state, VerificationFinishedListener listener)
    {
        setVerificationState(sku, state);
        boolean allPurchasesVerified = true;
        int failedPurchasesCount = 0;

        for (Object p : purchases.values())
        {
            Purchase purchase = (Purchase) p;
            if (purchase.getVerificationState() == Purchase.VerificationState.PENDING)
            {
                allPurchasesVerified = false;
            }
            else if (purchase.getVerificationState() == Purchase.VerificationState.FAILED)
            {
                failedPurchasesCount++;
            }
        }

        if (allPurchasesVerified)
        {
            Logger.info("PurchaseInventory", "Finished verifying all purchases.");
            if (failedPurchasesCount > 0)
            {
                Logger.warn("PurchaseInventory", "Number of purchases failed to verify: "+failedPurchasesCount);
            }
            listener.onVerificationFinished();
        }
    }
}
