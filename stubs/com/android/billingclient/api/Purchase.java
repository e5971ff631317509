/* Stand-in for the Play billing client's Purchase class, answering as a store where nothing is paid. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState()
        {
        }
    }

    private final String originalJson;
    private final String signature;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    /** Throws IllegalArgumentException if originalJson is not a JSON object. */
    public Purchase(String originalJson, String signature)
    {
        JSONObject json;
        try
        {
            json = new JSONObject(originalJson);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException("Purchase JSON is not valid: " + originalJson, e);
        }
        this.originalJson = originalJson;
        this.signature = signature;
        this.purchaseToken = json.optString("purchaseToken", null);
        this.purchaseState = json.optInt("purchaseState", 0);
        this.acknowledged = json.optBoolean("acknowledged", false);
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    /** The JSON's purchaseState 0 is a completed purchase (as the app's EditionList reads it); others are pending. */
    public int getPurchaseState()
    {
        return purchaseState == 0 ? PurchaseState.PURCHASED : PurchaseState.PENDING;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }
}
