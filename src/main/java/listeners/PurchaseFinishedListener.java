/*
 * A one-method callback taking a result flag, error text, show-error flag and Purchase.
 */
package listeners;

import com.zalvitro.androidreader.billing.Purchase;

public interface PurchaseFinishedListener {
	void onPurchaseFinished(Boolean result, String error, Boolean showError, Purchase purchase);
}
