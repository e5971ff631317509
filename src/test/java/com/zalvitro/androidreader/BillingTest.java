/*
 * Drives the activity's billing entry points the way the web app would, then checks what comes
 * back through the recorded web view calls and the dialogs. ready launches the activity, gives the
 * BillingClient double its products and owned purchases, and turns billing on with a Base64
 * edition list; most tests start from it. Arguments sent back are Base64, so lastArg cuts out and
 * decodes the first argument of the latest matching call. verified passes a Base64 verification
 * result to the activity and runs the main looper so its effects are in place before the asserts.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalvitro.androidreader.downloads.AccessManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import utils.Base64Decoder;
import utils.StringResources;

public class BillingTest extends AppTest {
	/**
	 * Prefixes of the JavaScript calls that the tests filter WebCalls by.
	 */
	private static final String VERIFY = "AppApi.purchasing.verifyPurchaseReceipt(";
	private static final String SIDE = "AppApi.user.setEditionPurchaseData(";

	/**
	 * A signed store purchase for product editionN with purchase token tN.
	 */
	private static Purchase bought(int id) {
		return new Purchase("{\"productId\":\"edition" + id + "\",\"purchaseToken\":\"t" + id + "\",\"purchaseState\":0}", "sig");
	}

	/** Launches with billing set up for the editions, the first one on sale, owning the given purchases. */
	private void ready(String editions, int onSale, Purchase... owned) {
		// Store data is set after launch but before setBillingState, so the billing setup started
		// there finds it.
		launch();
		BillingClient.setProducts(Arrays.asList(new SkuDetails("{\"productId\":\"edition" + onSale + "\",\"price\":\"1.99\"}")));
		BillingClient.setOwnedPurchases(Arrays.asList(owned));
		activity.setBillingState(true, b64(editions));
		// Runs queued main-looper work, including the inventory query and the calls it sends.
		idle();
	}

	/** The decoded argument of the last call with this prefix. */
	private static String lastArg(String prefix) {
		List<String> calls = sent(prefix);
		String call = calls.get(calls.size() - 1);
		// Takes the text between the prefix and the first ')', keeps what comes before the first
		// comma, strips the quotes and decodes it; for example, AppApi.x("ZXg=",1) gives "ex".
		return Base64Decoder.decode(call.substring(prefix.length(), call.indexOf(')')).split(",")[0].replace("\"", ""));
	}

	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// null when no dialog has been shown, so a test can assert that none appeared.
		return dialog == null ? null : text(dialog.findViewById(android.R.id.message));
	}

	private void verified(String json) {
		activity.handlePurchaseVerification(b64(json));
		idle();
	}

	/**
	 * Owning edition42 sends one receipt tagged postInventoryQuery, and edition41's price reaches
	 * both the side call and the main call. A new list is resent to the side view; after billing
	 * is switched off, turning it on again neither marks billing ready nor sends anything.
	 */
	@Test
	public void billingStateSetsUpStoreAndSendsPurchaseData() {
		ready("[{\"editionId\":41},{\"editionId\":42}]", 41, bought(42));
		assertTrue(activity.billingReady);
		assertEquals(1, sent(VERIFY).size());
		// Receipt and signature are each Base64 and are followed by the verification type.
		assertTrue(sent(VERIFY).get(0).contains(b64(bought(42).getOriginalJson()) + ",\"" + b64("sig") + "\",\"postInventoryQuery\""));
		assertTrue(lastArg(SIDE).contains("\"price\":\"1.99\""));
		assertTrue(lastArg("AppApi.updatePurchaseData(").contains("\"price\":\"1.99\""));

		activity.setBillingState(true, b64("[{\"editionId\":43}]"));
		assertTrue(lastArg(SIDE).contains("\"editionId\":43"));

		activity.setBillingState(false, null);
		assertFalse(activity.billingReady);
		// Clearing here makes the final isEmpty check cover only the calls made after the
		// switch-off.
		WebCalls.calls.clear();
		activity.setBillingState(true, b64("[{\"editionId\":44}]"));
		idle();
		assertFalse(activity.billingReady);
		assertTrue(WebCalls.calls.isEmpty());
	}

	/**
	 * An OK purchase result sends the bought receipt for verification tagged postPurchase, while a
	 * user cancel shows no dialog.
	 */
	@Test
	public void purchaseEditionVerifiesReceiptOrReportsFailure() {
		ready("[{\"editionId\":51},{\"editionId\":52}]", 51);
		// Replaces ready's product list so that editions 51 and 52 both have store details.
		BillingClient.setProducts(Arrays.asList(new SkuDetails("{\"productId\":\"edition51\"}"), new SkuDetails("{\"productId\":\"edition52\"}")));
		BillingClient.setNextPurchaseResult(BillingClient.BillingResponseCode.OK, Arrays.asList(bought(51)));
		activity.purchaseEdition("51");
		idle();
		assertTrue(sent(VERIFY).get(0).contains(b64(bought(51).getOriginalJson()) + ",\"" + b64("sig") + "\",\"postPurchase\""));

		BillingClient.setNextPurchaseResult(BillingClient.BillingResponseCode.USER_CANCELED, null);
		activity.purchaseEdition("52");
		idle();
		assertNull(dialogText());

		// The same purchase again, with no new result set, ends in the purchase_failed dialog.
		activity.purchaseEdition("52");
		idle();
		assertEquals(activity.getString(R.string.purchase_failed), dialogText());
	}

	/**
	 * A successful postPurchase verification adds key and url to the edition's data, marks it
	 * owned, grants PURCHASED access and acknowledges token t61, all without a dialog. A failed
	 * one with status 400 shows an Error dialog with the generic verification text.
	 */
	@Test
	public void postPurchaseVerificationCompletesPurchaseOrShowsError() {
		ready("[{\"editionId\":61},{\"editionId\":62}]", 61);
		BillingClient.setNextPurchaseResult(BillingClient.BillingResponseCode.OK, Arrays.asList(bought(61)));
		activity.purchaseEdition("61");
		idle();
		verified("{\"editionId\":61,\"success\":true,\"purchaseVerificationType\":\"postPurchase\",\"key\":\"k61\",\"url\":\"u61\"}");
		String data = lastArg(SIDE);
		// Passing data as the message prints the full payload if the check fails.
		assertTrue(data, data.contains("\"editionId\":61,\"key\":\"k61\",\"url\":\"u61\",\"price\":\"1.99\",\"access\":false,\"owned\":true"));
		assertTrue(lastArg("AppApi.updatePurchaseData(").contains("\"k61\""));
		assertEquals("{\"editionId\":61,\"hasAccess\":true,\"type\":\"PURCHASED\"}",
				Base64Decoder.decode(AccessManager.INSTANCE.getAccess(null, 61).getAccessibilityString()));
		assertEquals(Arrays.asList("t61"), BillingClient.getAcknowledgedTokens());
		assertNull(dialogText());

		verified("{\"editionId\":62,\"success\":false,\"purchaseVerificationType\":\"postPurchase\",\"errorStatus\":400}");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Error", text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)));
		assertEquals(StringResources.getString("purchasing.errors.verificationFailed.genericError"), dialogText());
	}

	/**
	 * With two receipts pending, nothing reaches the side view until both verifications have
	 * answered, and the failed edition is then sent as not owned. A later failed request with
	 * status 503 shows the internal server error text.
	 */
	@Test
	public void inventoryVerificationSendsDataWhenAllAnswered() {
		ready("[{\"editionId\":63},{\"editionId\":64}]", 63, bought(63), bought(64));
		// Drops ready's calls so that only the effects of the verifications are counted.
		WebCalls.calls.clear();
		verified("{\"editionId\":63,\"success\":true,\"purchaseVerificationType\":\"postInventoryQuery\",\"key\":\"k63\"}");
		assertTrue(sent(SIDE).isEmpty());
		verified("{\"editionId\":64,\"success\":false,\"purchaseVerificationType\":\"postInventoryQuery\"}");
		String data = lastArg(SIDE);
		assertTrue(data, data.contains("\"editionId\":63,\"key\":\"k63\",\"price\":\"1.99\",\"access\":false,\"owned\":true"));
		assertTrue(data, data.contains("\"editionId\":64,\"access\":false,\"owned\":false"));
		assertNull(dialogText());

		verified("{\"editionId\":63,\"success\":false,\"requestFailed\":true,\"errorStatus\":503}");
		assertEquals(StringResources.getString("purchasing.errors.verificationFailed.internalServerError"), dialogText());
	}

	/**
	 * The store's PURCHASES_UPDATED broadcast runs the inventory query again and resends the owned
	 * receipt; after destroy, the broadcast has no effect.
	 */
	@Test
	public void storeBroadcastQueriesInventoryAgain() {
		ready("[{\"editionId\":71}]", 71, bought(71));
		WebCalls.calls.clear();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		idle();
		assertEquals(1, sent(VERIFY).size());
		assertTrue(sent(VERIFY).get(0).contains(b64(bought(71).getOriginalJson())));
		// onDestroy disposes of the helper and stops listening
		controller.pause().stop().destroy();
		// billingReady is a Boolean, and after destroy it is null rather than false.
		assertNull(activity.billingReady);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		idle();
		// Still one: only the call from the broadcast before destroy.
		assertEquals(1, sent(VERIFY).size());
	}

	/**
	 * A long list goes out in two editionList calls that share the third argument, carry indexes 0
	 * and 1 and a count of 2, and carry the double-Base64 "{}" only in the first call.
	 */
	@Test
	public void editionListIsSentInChunks() {
		launch();
		StringBuilder list = new StringBuilder("[\"");
		// The 700004-character JSON becomes 933340 Base64 characters, which the asserts below show
		// is enough for two chunks.
		for (int i = 0; i < 700000; i++) list.append('a');
		String json = list.append("\"]").toString();
		activity.showEditionList(json);
		List<String> calls = sent("AppApi.editionList(");
		assertEquals(2, calls.size());
		String[] first = calls.get(0).split(",");
		String[] second = calls.get(1).split(",");
		assertEquals(first[2], second[2]);
		assertEquals("0", first[3]);
		assertEquals("1", second[3]);
		assertEquals("2)", second[4]);
		assertEquals("\"" + b64(b64("{}")) + "\"", first[1]);
		assertEquals("\"\"", second[1]);
		// Dropping the first call's closing quote, and the second call's 20-character
		// 'AppApi.editionList("' prefix and closing quote, joins the chunks back into the whole
		// Base64 list; Base64 has no commas, so split(",") keeps each chunk whole.
		assertEquals("AppApi.editionList(\"" + b64(json), first[0].substring(0, first[0].length() - 1) + second[0].substring(20, second[0].length() - 1));
	}

	/**
	 * Access granted through updateEditionAccess comes back after stop and start, even though
	 * AccessManager's flag was set false while stopped, so the embedded goEdition link still
	 * carries hasAccess true.
	 */
	@Test
	public void editionAccessReachesOpenedEditionAndSurvivesRestart() {
		ready("[{\"editionId\":7}]", 7);
		activity.updateEditionAccess("subscription", true, "7");
		activity.setEmbedded(true);
		controller.stop();
		AccessManager.INSTANCE.setEditionAccess("subscription", "7", false);
		controller.start();
		activity.handleUri(Uri.parse("androidreader://pageLink/editionId/7/"));
		String call = sent("AppApi.magicLinks.goEdition(").get(0);
		// The hash is the last quoted argument: it runs from after the final ," up to just before
		// the closing ").
		String hash = call.substring(call.lastIndexOf(",\"") + 2, call.length() - 2);
		assertTrue(Base64Decoder.decode(hash).contains("\"hasAccess\":true"));
	}

	/**
	 * Before setBillingState has run, a purchase shows no dialog and sends no receipt.
	 */
	@Test
	public void purchaseBeforeSetupOnlyLogs() {
		launch();
		activity.purchaseEdition("91");
		idle();
		assertNull(dialogText());
		assertTrue(sent(VERIFY).isEmpty());
	}
}
