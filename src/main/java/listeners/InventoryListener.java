/*
 * A one-method callback taking a success flag, error text and PurchaseInventory.
 */
package listeners;

import com.zalvitro.androidreader.billing.PurchaseInventory;

public interface InventoryListener {
	void onInventoryQueried(Boolean success, String error, PurchaseInventory inventory);
}
