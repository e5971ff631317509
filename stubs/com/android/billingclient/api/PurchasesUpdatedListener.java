/* Stand-in for the Play billing client's PurchasesUpdatedListener class, answering as a store where nothing is paid. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
