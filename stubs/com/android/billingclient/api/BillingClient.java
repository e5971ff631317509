/* Stand-in for the Play billing client's BillingClient class, answering as a store where nothing is paid. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode()
        {
        }
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        private Builder()
        {
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        /**
         * Builds with no checks, even without a listener or enablePendingPurchases; the Play
         * billing library throws IllegalArgumentException in those cases.
         */
        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }

    // The fake store: one per process, changed only by a test's own calls.
    private static final Object STORE_LOCK = new Object();
    private static List<SkuDetails> products = new ArrayList<SkuDetails>();
    private static List<Purchase> ownedPurchases = new ArrayList<Purchase>();
    private static boolean hasNextPurchaseResult = false;
    private static int nextPurchaseCode;
    private static List<Purchase> nextPurchases;
    private static final List<String> acknowledgedTokens = new ArrayList<String>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    // Answers arrive later on the main thread, as the store's would.
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    /**
     * Reports OK on the main thread without any connection, unlike the Play library, which binds
     * to a service and can report an error or a later disconnect.
     */
    public void startConnection(BillingClientStateListener listener)
    {
        mainThread.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
    {
        List<String> wanted = params.getSkusList();
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        synchronized (STORE_LOCK)
        {
            for (SkuDetails details : products)
            {
                if (wanted != null && wanted.contains(details.getSku()))
                {
                    found.add(details);
                }
            }
        }
        mainThread.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /**
     * The product type is ignored, so every owned purchase comes back whatever skuType is given.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener)
    {
        List<Purchase> owned;
        synchronized (STORE_LOCK)
        {
            owned = new ArrayList<Purchase>(ownedPurchases);
        }
        mainThread.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
    }

    /**
     * The activity and params are ignored and no purchase screen opens, unlike the Play library.
     * The call itself always returns OK, and the outcome reaches only the listener: the result
     * from setNextPurchaseResult, or else ERROR.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        BillingResult result;
        List<Purchase> purchases;
        synchronized (STORE_LOCK)
        {
            if (hasNextPurchaseResult)
            {
                result = new BillingResult(nextPurchaseCode, "");
                purchases = nextPurchases == null ? null : new ArrayList<Purchase>(nextPurchases);
                hasNextPurchaseResult = false;
                nextPurchases = null;
            }
            else
            {
                result = new BillingResult(BillingResponseCode.ERROR,
                        "Stand-in billing client: no purchase result was set, nothing can be bought.");
                purchases = null;
            }
        }
        if (purchasesUpdatedListener != null)
        {
            final BillingResult answerResult = result;
            final List<Purchase> answer = purchases;
            mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(answerResult, answer));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        synchronized (STORE_LOCK)
        {
            acknowledgedTokens.add(params.getPurchaseToken());
        }
        if (listener != null)
        {
            mainThread.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "")));
        }
    }

    // Test hooks for the fake store.

    public static void setProducts(List<SkuDetails> newProducts)
    {
        synchronized (STORE_LOCK)
        {
            products = newProducts == null ? new ArrayList<SkuDetails>() : new ArrayList<SkuDetails>(newProducts);
        }
    }

    public static void setOwnedPurchases(List<Purchase> purchases)
    {
        synchronized (STORE_LOCK)
        {
            ownedPurchases = purchases == null ? new ArrayList<Purchase>() : new ArrayList<Purchase>(purchases);
        }
    }

    /** The next launchBillingFlow answers with this code and list (which may be null), once. */
    public static void setNextPurchaseResult(int responseCode, List<Purchase> purchases)
    {
        synchronized (STORE_LOCK)
        {
            hasNextPurchaseResult = true;
            nextPurchaseCode = responseCode;
            nextPurchases = purchases == null ? null : new ArrayList<Purchase>(purchases);
        }
    }

    public static List<String> getAcknowledgedTokens()
    {
        synchronized (STORE_LOCK)
        {
            return new ArrayList<String>(acknowledgedTokens);
        }
    }

    public static void reset()
    {
        synchronized (STORE_LOCK)
        {
            products = new ArrayList<SkuDetails>();
            ownedPurchases = new ArrayList<Purchase>();
            hasNextPurchaseResult = false;
            nextPurchaseCode = 0;
            nextPurchases = null;
            acknowledgedTokens.clear();
        }
    }
}
