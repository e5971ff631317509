/*
 * Tests billing rules without a store: which editions an EditionList lets the user buy, when a
 * PurchaseInventory reports that verification is done, how BillingHelper admits one inventory
 * query at a time, and which message a verification error status gives. Purchases are built from
 * billing-client JSON through purchase.
 */
package com.zalvitro.androidreader.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.zalvitro.androidreader.AppTest;

import org.junit.Test;

import java.util.Collections;

import exceptions.BillingException;
import listeners.InventoryListener;
import utils.StringResources;

public class BillingRulesTest extends AppTest {
	/**
	 * Builds a purchase with product edition<id>, token t<id> and purchase state 0; for 83 that is
	 * edition83 and t83.
	 */
	private static Purchase purchase(int id) {
		return Purchase.createInstance(new com.android.billingclient.api.Purchase(
				"{\"productId\":\"edition" + id + "\",\"purchaseToken\":\"t" + id + "\",\"purchaseState\":0}", "sig"), "pkg");
	}

	@Test
	public void editionListKeepsValuesAndPurchasableRule() {
		assertNull(EditionList.fromEncodedJson(null));
		EditionList list = EditionList.fromEncodedJson(b64("[{\"editionId\":81}]"));
		list.setKey(81L, "k81");
		// Reloading keeps the key set for 81. Edition 99 is unknown and 82 has access, so only 83
		// is purchasable, until an owned purchase keyed edition83 arrives.
		list.loadEncodedEditions(b64("[{\"editionId\":81},{\"editionId\":82,\"access\":true},{\"editionId\":83}]"));
		assertTrue(list.hasKey(81L));
		assertFalse(list.isPurchasable(99L));
		assertFalse(list.isPurchasable(82L));
		assertTrue(list.isPurchasable(83L));
		list.updateOwnedItems(Collections.singletonMap("edition83", purchase(83)));
		assertFalse(list.isPurchasable(83L));
	}

	@Test
	public void inventoryFinishesVerifyingWhenNothingPending() {
		PurchaseInventory inventory = PurchaseInventory.create();
		inventory.addPurchase(purchase(84));
		inventory.addPurchase(purchase(85));
		int[] finished = {0};
		// The callback runs only when no purchase is left pending. After 84 fails, 85 still waits;
		// after 85 is verified the callback runs once, and only 85 counts as verified.
		inventory.updateVerificationState("edition84", Purchase.VerificationState.FAILED, () -> finished[0]++);
		assertEquals(0, finished[0]);
		inventory.updateVerificationState("edition85", Purchase.VerificationState.VERIFIED, () -> finished[0]++);
		assertEquals(1, finished[0]);
		assertEquals(Collections.singleton("edition85"), inventory.getVerifiedPurchases().keySet());
	}

	@Test
	public void billingHelperRunsOneOperationAtATime() throws Exception {
		BillingHelper helper = new BillingHelper(RuntimeEnvironment.getApplication());
		InventoryListener listener = (success, error, inventory) -> { };
		// A query before startSetup throws IllegalStateException. After setup, a second query made
		// before idle throws BillingException, and after idle a new query is accepted.
		try {
			helper.queryInventory(false, null, listener, null);
			fail();
		} catch (IllegalStateException expected) { }
		helper.startSetup(null);
		idle();
		helper.queryInventory(false, null, listener, null);
		try {
			helper.queryInventory(false, null, listener, null);
			fail();
		} catch (BillingException expected) { }
		idle();
		helper.queryInventory(false, null, listener, null);
	}

	@Test
	public void verificationErrorMessageFollowsStatus() {
		String server = StringResources.getString("purchasing.errors.verificationFailed.internalServerError");
		String generic = StringResources.getString("purchasing.errors.verificationFailed.genericError");
		// Statuses 500 and 599 give the server message, while 404 and 600 give the generic one.
		assertEquals(server, message(500));
		assertEquals(server, message(599));
		assertEquals(generic, message(600));
		assertEquals(generic, message(404));
	}

	private static String message(int status) {
		return PurchaseVerificationResult.createFromEncodedJson(b64("{\"errorStatus\":" + status + "}")).getMessageForErrorStatus();
	}
}
