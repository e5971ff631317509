/*
 * This package's view of a Play purchase. Gson fills orderId, productId, purchaseTime and
 * purchaseState from the purchase's original JSON, then createInstance attaches the signature,
 * token, source object and package name. Every new instance starts as PENDING, and
 * PurchaseInventory moves it to VERIFIED or FAILED as server verification results arrive.
 */
package com.zalvitro.androidreader.billing;

import com.google.gson.Gson;

public class Purchase
{

	private static final Gson gson = new Gson();
	private String orderId;
	private String packageName;
	private String productId;
	private long purchaseTime;
	private int purchaseState;
    private VerificationState verificationState;
    private String originalJson;
    private String signature;
    private String itemType = "inapp";
    private String token;
    private com.android.billingclient.api.Purchase originalPurchase;
    private boolean autoRenewing;

    public enum VerificationState
    {
        PENDING, VERIFIED, FAILED
    }

    /**
     * The package name passed in replaces any value Gson read from the JSON. The original JSON and
     * signature are kept exactly as given, because the verification request sends them.
     */
    static Purchase createInstance(com.android.billingclient.api.Purchase purchase, String packageName)
    {
        Purchase purchaseItem = gson.fromJson(purchase.getOriginalJson(), Purchase.class);
        purchaseItem.originalJson = purchase.getOriginalJson();
        purchaseItem.signature = purchase.getSignature();
        purchaseItem.token = purchase.getPurchaseToken();
        purchaseItem.originalPurchase = purchase;
        purchaseItem.verificationState = VerificationState.PENDING;
        purchaseItem.packageName = packageName;
        return purchaseItem;
    }

    String getOriginalJson()
    {
        return originalJson;
    }

    public com.android.billingclient.api.Purchase getOriginalPurchase()
    {
        return originalPurchase;
    }

    public String getPackageName()
    {
        return packageName;
    }

    /**
     * EditionList treats the value 0 as owned.
     */
    int getPurchaseState()
    {
        return purchaseState;
    }

    String getSignature()
    {
        return signature;
    }

    /**
     * The SKU is the JSON productId, which PurchaseInventory uses as its map key.
     */
    public String getSku()
    {
        return productId;
    }

    public String getToken()
    {
        return token;
    }

    VerificationState getVerificationState()
    {
        return verificationState;
    }

    void setVerificationState(VerificationState verificationState)
    {
        this.verificationState = verificationState;
    }
}
