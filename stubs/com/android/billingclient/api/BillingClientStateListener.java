/* Stand-in for the Play billing client's BillingClientStateListener class, answering as a store where nothing is paid. */
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
