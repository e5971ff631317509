/*
 * Wraps the Play BillingClient for one-time ("inapp") products. startSetup builds the client with
 * this object as its purchase listener and connects, and the connection callback marks the helper
 * as set up. queryInventory needs a completed setup, then takes the single async-operation slot
 * before asking for owned purchases and, optionally, SKU details, filling one PurchaseInventory
 * that both listeners receive. launchPurchaseFlow looks up one SKU and opens the billing screen,
 * and the result comes back through onPurchasesUpdated to the stored purchase listener. The slot
 * flags are guarded by one lock, and disposeSafely puts off disposal until endAsyncOperation runs
 * if an operation is still in progress.
 */
package com.zalvitro.androidreader.billing;

import utils.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import exceptions.BillingException;
import listeners.InventoryListener;
import listeners.PurchaseFinishedListener;
import listeners.SetupFinishedListener;
import listeners.SkuDetailsListener;

public class BillingHelper implements PurchasesUpdatedListener
{
    /**
     * Becomes true whenever the setup callback runs on a helper that has not been disposed,
     * whatever the response code. ensureSetUp checks it.
     */
    private boolean setupComplete = false;
    private BillingClient billingClient;
    private ServiceConnection serviceConnection;
    /**
     * Holds the application context, so the helper keeps no reference to a shorter-lived Activity.
     * dispose sets it to null.
     */
    private Context context;
    private boolean disposed = false;
    /**
     * The async-slot flags are volatile and are also read and written under lock, so a thread sees
     * the current value even outside the synchronized blocks.
     */
    private volatile boolean asyncInProgress = false;
    private volatile boolean disposeRequested = false;
    private volatile String asyncOperationName = "";
    private final Object lock = new Object();
    /**
     * Set by each launchPurchaseFlow call and cleared by dispose. onPurchasesUpdated reports only
     * when it is non-null.
     */
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context)
    {
        this.context = context.getApplicationContext();
    }

    /**
     * Refuses to run while an operation holds the slot. Otherwise it clears the setup flag,
     * unbinds any service connection and marks the helper disposed, after which ensureNotDisposed
     * makes queryInventory throw.
     */
    private void dispose() throws BillingException
    {
        synchronized (lock)
        {
            if (asyncInProgress)
            {
                throw new BillingException("Can't dispose because an async operation (" + asyncOperationName + ") is in progress.");
            }
        }

        logInfo("Disposing of BillingHelper.");
        setupComplete = false;

        if (serviceConnection != null)
        {
            logInfo("Unbinding from service.");
            if (context != null)
            {
                context.unbindService(serviceConnection);
            }
        }

        disposed = true;
        context = null;
        serviceConnection = null;
        purchaseListener = null;
    }

    /**
     * Frees the slot and then runs any disposal that disposeSafely deferred. Java monitors are
     * reentrant, so the synchronized block inside dispose does not deadlock on this same lock.
     * Because the slot was just cleared under the lock, dispose cannot throw here, so the empty
     * catch never receives an exception from this call.
     */
    private void endAsyncOperation()
    {
        synchronized (lock)
        {
            logInfo("Ending async operation: " + asyncOperationName);
            asyncOperationName = "";
            asyncInProgress = false;

            if (disposeRequested)
            {
                try
                {
                    dispose();
                }
                catch (BillingException e) { }
            }
        }
    }

    /**
     * Only one operation may hold the slot at a time. A second call throws a BillingException that
     * names both operations, for example "refresh inventory" while another is running.
     */
    private void beginAsyncOperation(String operationName) throws BillingException
    {
        synchronized (lock)
        {
            if (asyncInProgress)
            {
                throw new BillingException("Can't start async operation (" + operationName
                        + ") because another async operation (" + asyncOperationName + ") is in progress.");
            }
            asyncOperationName = operationName;
            asyncInProgress = true;
            logInfo("Starting async operation: " + operationName);
        }
    }

    private static void logInfo(String message)
    {
        Logger.info("BillingHelper", message);
    }

    /**
     * Merges the inventory's purchase SKUs with moreSkus and skips duplicates. For example,
     * purchases {"edition1"} plus ["edition1","edition2"] gives ["edition1","edition2"].
     */
    private void querySkuDetails(final PurchaseInventory inventory, List moreSkus, final SkuDetailsListener listener)
    {
        logInfo("Querying items available for purchase for package: " + context.getPackageName());
        List skuList = new ArrayList(inventory.getPurchaseSkus());

        if (moreSkus != null)
        {
            for (String currentSku : (List<String>) moreSkus)
            {
                if (!skuList.contains(currentSku))
                {
                    skuList.add(currentSku);
                }
            }
        }

        // With an empty list no request is sent, so the listener is never called for this query.
        if (skuList.size() == 0)
        {
            logInfo("Won't query items for details: there are no SKUs.");
        }
        else
        {
            SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType("inapp")
                .build();

            // Each returned detail is stored in the same inventory object, which is then passed to
            // the listener. This path does not release the async slot.
            billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener()
            {
                @Override
                public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> list)
                {
                    logInfo(String.format("Processing SkuDetails Response for available items: %s", list.toString()));

                    for (com.android.billingclient.api.SkuDetails item : list)
                    {
                        inventory.addSkuDetails(item);
                    }

                    listener.onSkuDetailsQueried(inventory);
                }
            });
        }
    }

    /**
     * Wraps each library purchase in a Purchase tagged with this app's package name and adds it to
     * the inventory, keyed by SKU.
     */
    private void queryOwnedPurchases(final PurchaseInventory inventory, String skuType, final InventoryListener listener)
    {
        logInfo("Querying owned in-app items for package: " + context.getPackageName());
        billingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult queryPurchasesResult, List<com.android.billingclient.api.Purchase> purchasesList)
            {   
                for (int i = 0; i < purchasesList.size(); i++)
                {
                    Purchase purchase = Purchase.createInstance(purchasesList.get(i),context.getPackageName());
                    inventory.addPurchase(purchase);
                }
                // The slot is freed before the listener runs, so the listener can start another
                // operation without beginAsyncOperation throwing. The listener then receives TRUE,
                // no message and the filled inventory.
                endAsyncOperation();
                listener.onInventoryQueried(Boolean.TRUE, null, inventory);
            }
        });
    }

    /**
     * Throws an unchecked IllegalStateException, after logging a warning, if the setup callback
     * has not yet run.
     */
    private void ensureSetUp(String operationName)
    {
        if (!setupComplete)
        {
            logWarning("Illegal state for operation (" + operationName + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operationName);
        }
    }

    private void ensureNotDisposed()
    {
        if (disposed)
        {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private static void logWarning(String message)
    {
        Logger.warn("BillingHelper", message);
    }

    /**
     * Frees the slot before anything else. On OK with a non-null list, only the first purchase is
     * wrapped and reported. Otherwise the callback's third argument is FALSE for user-canceled,
     * service-unavailable and already-owned, and TRUE for any other code. For example,
     * USER_CANCELED gives onPurchaseFinished(FALSE, debugMessage, FALSE, null).
     */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult responseCodeResult, List<com.android.billingclient.api.Purchase> purchasesList)
    {
        endAsyncOperation();
        int responseCode = responseCodeResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchasesList != null)
        {
            Purchase purchase = Purchase.createInstance(purchasesList.get(0),context.getPackageName());
            if (purchaseListener != null)
            {
                purchaseListener.onPurchaseFinished(Boolean.TRUE, null, Boolean.FALSE, purchase);
            }
        }
        else if (purchaseListener != null)
        {
            Boolean unexpectedError = (responseCode == BillingClient.BillingResponseCode.USER_CANCELED || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) ? Boolean.FALSE : Boolean.TRUE;
            purchaseListener.onPurchaseFinished(Boolean.FALSE, responseCodeResult.getDebugMessage(), unexpectedError, null);
        }
    }

    /**
     * Acknowledges only purchases that are in the PURCHASED state and not yet acknowledged, so
     * pending purchases are left alone. The null listener means the outcome is not observed here.
     */
    public void acknowledgePurchase(com.android.billingclient.api.Purchase purchase)
    {
        if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged())
        {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, null);
        }
    }

    /**
     * If an operation holds the slot, disposal is flagged for endAsyncOperation to perform.
     * Otherwise it disposes now, and the lock guarantees that dispose's in-progress check passes.
     */
    public void disposeSafely()
    {
        synchronized (lock)
        {
            if (asyncInProgress)
            {
                logInfo("Will dispose after async operation finishes.");
                disposeRequested = true;
            }
            else
            {
                try
                {
                    dispose();
                }
                catch (BillingException e) { }
            }
        }
    }

    /**
     * Builds a new client on every call, with this helper as its PurchasesUpdatedListener, so
     * purchase results arrive at onPurchasesUpdated.
     */
    public void startSetup(final SetupFinishedListener listener)
    {
        billingClient = BillingClient.newBuilder(context)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();

        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingServiceDisconnected()
            {
                logInfo("Billing service disconnected.");
            }

            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingSetupResult)
            {
                // Setup that finishes after dispose is ignored, so the listener is not called on a
                // disposed helper.
                if (disposed)
                {
                    return;
                }

                logInfo("Billing service connected.");
                setupComplete = true;

                if (listener != null)
                {
                    Boolean success = (billingSetupResult.getResponseCode() == BillingClient.BillingResponseCode.OK) ? Boolean.TRUE : Boolean.FALSE;
                    listener.onSetupFinished(success, billingSetupResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Stores the listener before the SKU lookup so that onPurchasesUpdated can report the result.
     * The single SKU is queried as an in-app product.
     */
    public void launchPurchaseFlow(final Activity activity, String sku, PurchaseFinishedListener listener)
    {
        purchaseListener = listener;
        List skuList = new ArrayList();
        skuList.add(sku);
        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
        skuDetailsParams.setSkusList(skuList).setType("inapp");
        SkuDetailsParams params = skuDetailsParams.build();  
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() 
        {
            @Override
            public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) 
            {
                // If no details come back, the method returns after a log line and the purchase
                // listener is never called.
                if (skuDetailsList.isEmpty())
                {
                    logInfo("Sku details list is empty");
                    return;
                }
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .build();
                billingClient.launchBillingFlow(activity, purchaseParams);
            }
        });
    }

    /**
     * Checks disposal and setup, then takes the "refresh inventory" slot, and throws a
     * BillingException if another operation holds it. Only the owned-purchases callback frees the
     * slot. The SKU-details query reads the inventory's purchase SKUs at the moment it is called.
     */
    public void queryInventory(boolean includeSkuDetails, List moreSkus, InventoryListener listener, SkuDetailsListener skuListener) throws BillingException
    {
        ensureNotDisposed();
        ensureSetUp("queryInventory");
        PurchaseInventory inventory = PurchaseInventory.create();

        beginAsyncOperation("refresh inventory");

        queryOwnedPurchases(inventory, "inapp", listener);

        if (includeSkuDetails)
        {
            querySkuDetails(inventory, moreSkus, skuListener);
        }
    }
}
