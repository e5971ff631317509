/* Stand-in for the Play billing client's SkuDetails class, answering as a store where nothing is paid. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
    private final String originalJson;
    private final String sku;
    private final String price;

    /** Throws IllegalArgumentException if originalJson is not a JSON object. */
    public SkuDetails(String originalJson)
    {
        JSONObject json;
        try
        {
            json = new JSONObject(originalJson);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException("SkuDetails JSON is not valid: " + originalJson, e);
        }
        this.originalJson = originalJson;
        this.sku = json.optString("productId", null);
        this.price = json.optString("price", null);
    }

    public String getSku()
    {
        return sku;
    }

    public String getPrice()
    {
        return price;
    }

    @Override
    public String toString()
    {
        return "SkuDetails: " + originalJson;
    }
}
