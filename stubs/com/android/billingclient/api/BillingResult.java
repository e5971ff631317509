/* Stand-in for the Play billing client's BillingResult class, answering as a store where nothing is paid. */
package com.android.billingclient.api;

public final class BillingResult
{
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage)
    {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage == null ? "" : debugMessage;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getDebugMessage()
    {
        return debugMessage;
    }
}
