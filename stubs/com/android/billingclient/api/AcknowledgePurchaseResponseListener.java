/* Stand-in for the Play billing client's AcknowledgePurchaseResponseListener class, answering as a store where nothing is paid. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
