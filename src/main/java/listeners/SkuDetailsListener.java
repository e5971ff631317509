/*
 * A one-method callback that is handed a PurchaseInventory when it is called.
 */
package listeners;

import com.zalvitro.androidreader.billing.PurchaseInventory;

public interface SkuDetailsListener {
	void onSkuDetailsQueried(PurchaseInventory inventory);
}
