/* Stand-in for the Play billing client's PurchasesResponseListener class, answering as a store where nothing is paid. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener
{
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
