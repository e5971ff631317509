/* Stand-in for the Play billing client's SkuDetailsResponseListener class, answering as a store where nothing is paid. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener
{
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
