/*
 * Robolectric tests for what the reader activity keeps in its data store and what it asks of
 * Android: the category list, the downloads list and its resumption through DownloadManager, the
 * latest-edition link, permission results and starting other apps. Where needed, tests seed the
 * store with Reader.getDataStore().save(content, name) before launch and read files back through
 * stored. They check web-view calls from sent and mainJs, views, toasts, or the shadows of system
 * services.
 */
package com.zalvitro.androidreader;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static utils.NotificationSetup.CHANNEL_ID;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StorageTest extends AppTest {
	private static final String LOCATION = "android.permission.ACCESS_COARSE_LOCATION";

	private static String stored(String name) throws Exception {
		return Reader.getDataStore().load(name);
	}

	@Test
	public void categories() throws Exception {
		Reader.getDataStore().save("[{\"editionId\":903,\"finished\":true}]", "downloads");
		launch();
		// With no category file yet, loading shows no dialog, whereas the empty file written below
		// does show the load error dialog.
		activity.loadCategories();
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		String json = "[{\"name\":\"Sport\"},\"News\"]";
		// The list arrives as base64, and the stored file holds it neither as plain JSON nor as
		// that base64. Loading still sends the same base64 to the page and lists "Sport, News",
		// taking the name from an object entry and a plain string as it is.
		activity.saveCategoryList(b64(json));
		assertFalse(stored("categoryList").contains(json) || stored("categoryList").contains(b64(json)));
		activity.loadCategories();
		assertEquals("AppApi.categoriesList(" + b64(json) + ")", mainJs());
		assertEquals("Sport, News", text(activity.findViewById(R.id.categories)));
		// an empty file, as a save cut short leaves it
		Reader.getDataStore().save("", "categoryList");
		activity.loadCategories();
		assertEquals(activity.getString(R.string.categories_load_error), text(dialog().findViewById(androidx.appcompat.R.id.alertTitle)));
		// Only edition 903 is in the downloads list, and its new categories are looked for in the
		// file after the activity is paused and stopped.
		activity.updateDownloadCategories(b64("[{\"editionId\":903,\"categories\":[\"a\"]},{\"editionId\":904,\"categories\":[\"b\"]}]"));
		controller.pause().stop();
		assertTrue(stored("downloads").contains("\"categories\":[\"a\"]"));
	}

	@Test
	public void downloadsResumeAcrossRestarts() throws Exception {
		// Of the two entries only 901 is unfinished, and launch enqueues exactly one
		// DownloadManager request, for its URL.
		Reader.getDataStore().save("[{\"editionId\":901,\"url\":\"https://example.invalid/e.zip\",\"filePath\":\"/data/e.zip\",\"finished\":false},"
				+ "{\"editionId\":905,\"url\":\"https://example.invalid/f.zip\",\"finished\":true}]", "downloads");
		launch();
		DownloadManager system = activity.getSystemService(DownloadManager.class);
		assertEquals(1, shadowOf(system).getRequestCount());
		// The request id is written back into the entry as downloadId. A completion broadcast
		// carrying that id marks the entry finished and posts one notification.
		long id = new JSONArray(stored("downloads")).getJSONObject(0).getLong("downloadId");
		assertEquals(Uri.parse("https://example.invalid/e.zip"), shadowOf(shadowOf(system).getRequest(id)).getUri());
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
		assertTrue(new JSONArray(stored("downloads")).getJSONObject(0).getBoolean("finished"));
		assertEquals(1, shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size());
		activity.setEmbedded(true);
		activity.handleUri(Uri.parse("androidreader://pageLink/editionId/901/"));
		assertEquals(1, sent("AppApi.magicLinks.goEdition(901,1,\"file:///data/e.zip\",\"").size());
	}

	@Test
	public void latestEdition() throws Exception {
		Reader.getPreferences().putBoolean("sideWebViewShownOnce", true);
		// Opening the latest-edition link sends nothing until setLatestEdition supplies the data.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("androidreader://latest-edition")));
		assertTrue(sent("AppApi.magicLinks.goLatestEdition").isEmpty());
		// The data is base64 JSON whose userId is itself base64, and the string editionId "902"
		// reaches goLatestEdition as the number 902.
		String data = b64("{\"editionId\":\"902\",\"userId\":\"" + b64("u@x") + "\"}");
		activity.setLatestEdition(data);
		assertEquals("setLatestEdition(" + data + ")", mainJs());
		// a later update does not open the edition again
		activity.setLatestEdition(data);
		assertEquals(1, sent("AppApi.magicLinks.goLatestEdition(902,null,\"").size());
		activity.openPage("home.html");
		activity.showWrapperPage("file:///android_asset/content/wrapper/edition.html");
		activity.onBackPressed();
		activity.onPageClosed("other.html");
		activity.onPageClosed("home.html");
		activity.onPageClosed("home.html");
		// The total of 3 counts every setLatestEdition call recorded in the test, the direct ones
		// above included, not only those after the page closes.
		assertEquals(3, sent("setLatestEdition(").size());
	}

	@Test
	public void permissionResults() {
		launch();
		String[] location = {LOCATION};
		// Request code 1 is for location: -1 (denied) leaves no location, and 0 (granted) stores
		// the simulated fix whose time is 1000.
		activity.onRequestPermissionsResult(1, location, new int[]{-1});
		assertNull(Reader.getUserSession().getLocation());
		shadowOf(activity.getApplication()).grantPermissions(location);
		Location here = new Location("gps");
		here.setTime(1000);
		shadowOf(activity.getSystemService(android.location.LocationManager.class)).simulateLocation(here);
		activity.onRequestPermissionsResult(1, location, new int[]{0});
		assertEquals(1000, Reader.getUserSession().getLocation().getTime());
		NotificationManager nm = activity.getSystemService(NotificationManager.class);
		String[] post = {"android.permission.POST_NOTIFICATIONS"};
		// Request code 2 is for notifications: a denial creates no channel, and a grant creates
		// CHANNEL_ID.
		activity.onRequestPermissionsResult(2, post, new int[]{-1});
		assertNull(nm.getNotificationChannel(CHANNEL_ID));
		activity.onRequestPermissionsResult(2, post, new int[]{0});
		assertEquals(CHANNEL_ID, nm.getNotificationChannel(CHANNEL_ID).getId());
	}

	@Test
	public void otherApps() {
		launch();
		// Makes Robolectric check that an activity resolves each intent. The https intent finds
		// none, so startActivitySafely returns false and shows the given string as a toast, and
		// startIntents shows its own string the same way.
		shadowOf(activity.getApplication()).checkActivities(true);
		Intent own = new Intent(Intent.ACTION_VIEW, Uri.parse("androidreader://home"));
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"));
		assertTrue(activity.startActivitySafely(own, R.string.ok));
		assertEquals(own, shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.startActivitySafely(web, R.string.error_message));
		assertEquals(activity.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
		activity.startIntents(asList(own, web), R.string.purchase_failed);
		assertEquals(activity.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.hasPermission(LOCATION));
		shadowOf(activity.getApplication()).grantPermissions(LOCATION);
		assertTrue(activity.hasPermission(LOCATION));
	}
}
