/*
 * Package-private holder for one product's details, read by Gson from a JSON string whose keys
 * match the field names, including price_amount_micros and price_currency_code. getSku returns
 * productId. EditionList and PurchaseInventory use the library's SkuDetails, which they name by
 * its full name.
 */
package com.zalvitro.androidreader.billing;

import com.google.gson.Gson;

class SkuDetails
{
    private String description;
    private String price;
    private long price_amount_micros;
    private String price_currency_code;
    private String productId;
    private String title;
    private String type;
    private final String itemType;
    private static final Gson gson = new Gson();
    
    /**
     * Sets itemType to "inapp" when the object is built through this no-argument constructor.
     */
    SkuDetails()
    {
        itemType = "inapp";
    }

    static SkuDetails createInstance(String jsonItemDetails)
    {
        return gson.fromJson(jsonItemDetails, SkuDetails.class);
    }

    public String getDescription()
    {
        return description;
    }

    String getPrice()
    {
        return price;
    }

    public String getSku()
    {
        return productId;
    }

    public String getTitle()
    {
        return title;
    }

    public String getType()
    {
        return type;
    }
}
