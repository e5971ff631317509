/*
 * Checks how the activity turns deep links, intents, page opens and back presses into loads and
 * AppApi calls, and how it shows tabs, the drawer, overlays and fragments. WebCalls records a load
 * as "load <url>" and JavaScript as its own text, so each test filters the calls by prefix. start
 * stores sideWebViewShownOnce as true before launching. settle waits for background work and lets
 * the main looper run, and drawerMoves reads the drawer's raw state flags.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import utils.NotificationSetup;
import com.zalvitro.androidreader.fragments.SettingsFragment;

public class NavigationTest extends AppTest {
	/**
	 * Base address of the bundled content pages.
	 */
	static final String P = "file:///android_asset/content/";
	/**
	 * Prefix of a recorded load of the wrapper page with a query string.
	 */
	static final String W = "load " + P + "wrapper/index.html?";
	static final String LINK = "androidreader://pageLink/editionId/";
	/**
	 * Bit values of DrawerLayout.LayoutParams.openState; several can be set at once.
	 */
	static final int OPENED = 1, OPENING = 2, CLOSING = 4;

	/**
	 * First launch opens the drawer, shows the tab bar with mainFragment current, colors the
	 * status bar and asks for POST_NOTIFICATIONS with request code 2; the channel appears only
	 * after a granted result. logMessage writes to error.log. A second launch with the permission
	 * already granted keeps the drawer closed, asks nothing and still creates the channel.
	 */
	@Test
	public void launchSetsUpScreenDrawerNotificationsAndErrorLog() throws Exception {
		launch();
		settle();
		assertNotNull(activity.findViewById(R.id.drawer_layout));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_bar).getVisibility());
		assertSame(activity.mainFragment, activity.currentFragment);
		assertTrue(drawerOpen());
		assertEquals(ContextCompat.getColor(activity, R.color.status_bar), activity.getWindow().getStatusBarColor());
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		NotificationManager nm = activity.getSystemService(NotificationManager.class);
		// An empty results array counts as not granted, so no channel is created.
		activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[0]);
		assertNull(nm.getNotificationChannel(NotificationSetup.CHANNEL_ID));
		activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertNotNull(nm.getNotificationChannel(NotificationSetup.CHANNEL_ID));
		activity.logMessage("boom");
		assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "error.log").toPath())).contains("boom"));

		// Deleting the channel first shows that the relaunch creates it again.
		nm.deleteNotificationChannel(NotificationSetup.CHANNEL_ID);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		launch();
		settle();
		assertFalse(drawerOpen());
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertNotNull(nm.getNotificationChannel(NotificationSetup.CHANNEL_ID));
	}

	/**
	 * Before embedding, edition and tab links become wrapper loads, with a missing page number
	 * becoming 1. After setEmbedded(true), the same links become magicLinks calls and no further
	 * loads happen.
	 */
	@Test
	public void deepLinksOpenEditionsAndTabs() {
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "12/pageNumber/3/")));
		activity.handleUri(Uri.parse(LINK + "12/"));
		activity.handleUri(Uri.parse("androidreader://help"));
		assertEquals(Arrays.asList(W + "goToEditionListWithEdition=12&atPageNumber=3", W + "goToEditionListWithEdition=12&atPageNumber=1", W + "goToTab=help"), sent(W));
		activity.setEmbedded(true);
		activity.handleUri(Uri.parse(LINK + "12/pageNumber/3/"));
		activity.handleUri(Uri.parse("androidreader://help"));
		assertEquals(1, sent("AppApi.magicLinks.goEdition(12,3,").size());
		assertEquals(1, sent("AppApi.magicLinks.goTab(\"help\")").size());
		// Still only the three loads made before embedding.
		assertEquals(3, sent(W).size());
	}

	/**
	 * A latest-edition link with no data yet waits, and the next setLatestEdition answers it once;
	 * later data alone sends nothing until another link asks. An empty edition id, or the text
	 * "!!", sends nothing, so only two calls are seen in all.
	 */
	@Test
	public void latestEditionLinkWaitsForDataOnce() {
		launch();
		activity.handleUri(Uri.parse("androidreader://latest-edition"));
		assertTrue(sent("AppApi.magicLinks.goLatestEdition").isEmpty());
		activity.setLatestEdition(latest("913"));
		assertEquals(1, sent("AppApi.magicLinks.goLatestEdition(913,").size());
		activity.setLatestEdition(latest("914"));
		assertTrue(sent("AppApi.magicLinks.goLatestEdition(914,").isEmpty());
		activity.handleUri(Uri.parse("androidreader://latest-edition"));
		assertEquals(1, sent("AppApi.magicLinks.goLatestEdition(914,").size());
		activity.setLatestEdition(latest(""));
		activity.handleUri(Uri.parse("androidreader://latest-edition"));
		activity.setLatestEdition("!!");
		activity.handleUri(Uri.parse("androidreader://latest-edition"));
		assertEquals(2, sent("AppApi.magicLinks.goLatestEdition").size());
	}

	/**
	 * An editionId extra is held as pending while the web app is asked for data urgently, then
	 * handlePendingIntent turns it into a wrapper load at page 1. A new intent with a deepLink
	 * extra is held and handled the same way.
	 */
	@Test
	public void notificationIntentWaitsForWebApp() {
		launch(new Intent().putExtra("editionId", "12"));
		assertTrue(activity.hasPendingIntent());
		assertEquals(1, sent("AppApi.editions.urgentRequestData()").size());
		activity.handlePendingIntent();
		assertFalse(activity.hasPendingIntent());
		assertEquals(Arrays.asList(W + "goToEditionListWithEdition=12&atPageNumber=1"), sent(W));
		controller.newIntent(new Intent().putExtra("deepLink", "androidreader://help"));
		assertTrue(activity.hasPendingIntent());
		activity.handlePendingIntent();
		assertEquals(1, sent(W + "goToTab=help").size());
	}

	/**
	 * A VIEW intent for another scheme is not held, and malformed edition links send neither loads
	 * nor AppApi calls, embedded or not.
	 */
	@Test
	public void intentsWithoutLinkOrExtrasAreIgnored() {
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/x")));
		assertFalse(activity.hasPendingIntent());
		// Forms tried: no id, an empty page number, no trailing slash, a non-numeric id and an
		// extra segment.
		for (String link : new String[] {LINK + "/", LINK + "12/pageNumber//", LINK + "12", LINK + "x/", LINK + "12/pageNumber/3/x/"}) {
			activity.handleUri(Uri.parse(link));
		}
		activity.setEmbedded(true);
		activity.handleUri(Uri.parse(LINK + "/"));
		assertTrue(sent(W).isEmpty());
		assertTrue(sent("AppApi.").isEmpty());
	}

	/**
	 * Opening a content page selects or activates its tab and unmarks the previous one, and
	 * downloadsOnly picks the downloads tab over the editions tab. Pages load directly, and back
	 * from help goes through the web app to my downloads.
	 */
	@Test
	public void openPageMarksTabAndBackReturnsThroughWebApp() {
		start();
		activity.openPage(P + "home.html");
		assertTrue(tab(R.id.tab_home_page).isSelected());
		activity.openPage(P + "editionList.html");
		assertTrue(tab(R.id.tab_editions_page).isActivated());
		assertFalse(tab(R.id.tab_home_page).isSelected());
		activity.openPage(P + "editionList.html?downloadsOnly=true");
		assertTrue(tab(R.id.tab_downloads_page).isActivated());
		assertFalse(tab(R.id.tab_editions_page).isActivated());
		activity.openPage(P + "help.html");
		assertTrue(tab(R.id.tab_help_page).isSelected());
		assertEquals("load " + P + "help.html", WebCalls.calls.get(WebCalls.calls.size() - 1));
		activity.onBackPressed();
		assertEquals(Arrays.asList("AppApi.magicLinks.goToMyDownloads()"), sent("AppApi.magicLinks"));
	}

	/**
	 * After news, shop and help twice, back asks the web app for the news custom tab; opening news
	 * again and pressing back finishes the activity.
	 */
	@Test
	public void pageStackSkipsRepeatsAndLeavesOnLastPage() {
		start();
		activity.parseCustomTabs();
		activity.openPage(P + "news.html");
		activity.openPage(P + "shop.html");
		activity.openPage(P + "help.html");
		activity.openPage(P + "help.html");
		activity.onBackPressed();
		assertEquals(Arrays.asList("AppApi.magicLinks.goCustomTab(\"news.html\")"), sent("AppApi.magicLinks"));
		activity.openPage(P + "news.html");
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Back closes things in this order: the open edition (reporting it closed, blanking the view
	 * and reloading the page), the edition browser, settings, then the message overlay. With the
	 * security lock set, back finishes at once without any magicLinks call.
	 */
	@Test
	public void backClosesWhatIsOpenFirst() {
		start();
		activity.openPage(P + "home.html");
		activity.openPage(P + "help.html?state=open&x=1");
		// Showing the wrapper hides the tab bar.
		activity.showWrapperPage(P + "wrapper/index.html");
		assertEquals(View.GONE, activity.findViewById(R.id.tab_bar).getVisibility());
		WebCalls.calls.clear();
		activity.onBackPressed();
		// help.html?state=open&x=1 reloads as help.html?x=1, so only the state parameter is
		// dropped.
		assertEquals(Arrays.asList("AppApi.viewState.closedEdition()", "load about:blank", "load " + P + "help.html?x=1"), WebCalls.calls);

		activity.openEditionInBrowser("https://example.com/e");
		idle();
		assertSame(activity.articleFragment, activity.currentFragment);
		assertEquals(1, sent("load https://example.com/e").size());
		activity.onBackPressed();
		assertSame(activity.mainFragment, activity.currentFragment);
		// Leaving the edition browser also reports a closed edition, the second one in this test.
		assertEquals(2, sent("AppApi.viewState.closedEdition()").size());

		activity.showSettings();
		idle();
		assertTrue(activity.currentFragment instanceof SettingsFragment);
		assertEquals(1, sent(W + "goToTab=settings").size());
		activity.onBackPressed();
		assertSame(activity.mainFragment, activity.currentFragment);

		activity.handleViewMessage("hi");
		View message = activity.findViewById(R.id.message_overlay);
		assertEquals(View.VISIBLE, message.getVisibility());
		activity.onBackPressed();
		assertEquals(View.GONE, message.getVisibility());

		activity.setSecurityLock(true);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertTrue(sent("AppApi.magicLinks").isEmpty());
	}

	/**
	 * Back from the wrapper restores the tab bar with the editions tab still active. Back from a
	 * PDF opened over the in-app browser returns to the main page, shown rather than hidden, and
	 * opening an edition in a browser hides the tab bar again.
	 */
	@Test
	public void backFromWrapperShowsTabBarAndBackFromPdfInBrowserShowsPage() {
		start();
		activity.openPage(P + "editionList.html");
		activity.showWrapperPage(P + "wrapper/index.html?editionId=12");
		activity.onBackPressed();
		assertEquals(View.VISIBLE, tab(R.id.tab_bar).getVisibility());
		assertTrue(tab(R.id.tab_editions_page).isActivated());
		activity.openInAppBrowser("https://example.org/list");
		idle();
		activity.openPdf("/data/files/e13.pdf");
		idle();
		activity.onBackPressed();
		idle();
		assertSame(activity.mainFragment, activity.currentFragment);
		assertFalse(activity.mainFragment.isHidden());
		activity.openEditionInBrowser("https://example.com/e");
		assertEquals(View.GONE, tab(R.id.tab_bar).getVisibility());
	}

	/**
	 * openArticle from the edition browser returns to the main view, drops articleFragment, loads
	 * the wrapper with editionId, articleId and animate, and shows the tab bar.
	 */
	@Test
	public void openArticleLoadsWrapperInMainView() {
		start();
		activity.openEditionInBrowser("https://example.com/e");
		idle();
		activity.openArticle("12", "34", true);
		idle();
		assertSame(activity.mainFragment, activity.currentFragment);
		assertNull(activity.articleFragment);
		assertEquals("load " + P + "wrapper/index.html?editionId=12&articleId=34&animate=true", WebCalls.calls.get(WebCalls.calls.size() - 1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_bar).getVisibility());
	}

	/**
	 * After a custom tab page is reported open over settings, pause and resume cause two loads,
	 * the second of them the news page; back then asks the web app for home.
	 */
	@Test
	public void resumeReopensCustomTabPage() {
		start();
		WebView main = (WebView) activity.mainFragment.getView();
		((WebAppInterface) shadowOf(main).getJavascriptInterface(WebAppInterface.NAME)).parseCustomTabs();
		activity.openPage(P + "home.html");
		activity.showSettings();
		idle();
		activity.onMainPageOpened("news.html");
		assertSame(activity.mainFragment, activity.currentFragment);
		WebCalls.calls.clear();
		controller.pause().resume();
		idle();
		assertEquals(2, sent("load").size());
		assertTrue(sent("load").get(1).endsWith("/android_asset/content/news.html"));
		activity.onBackPressed();
		assertEquals(Arrays.asList("AppApi.magicLinks.goHome()"), sent("AppApi.magicLinks"));
	}

	/**
	 * The in-app browser shows the URL as the action bar title only once it has moved past its
	 * first page, and back restores "Reader". A PDF path goes to the pdf.js viewer as a Base64
	 * file parameter.
	 */
	@Test
	public void inAppBrowserShowsUrlAsTitleAndOpensPdf() {
		start();
		activity.openInAppBrowser("https://example.com/a");
		idle();
		assertSame(activity.inAppBrowserFragment, activity.currentFragment);
		assertEquals(1, sent("load https://example.com/a").size());
		WebView web = (WebView) activity.inAppBrowserFragment.getView();
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/a");
		assertEquals("Reader", title());
		web.loadUrl("https://example.com/b");
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/b");
		assertEquals("https://example.com/b", title());
		activity.onBackPressed();
		idle();
		assertSame(activity.mainFragment, activity.currentFragment);
		assertEquals("Reader", title());

		activity.openPdf("/files/e 1.pdf");
		idle();
		// The path goes into the query as Base64 rather than URL-encoded, space included.
		assertEquals(1, sent("load " + P + "pdfjs/web/viewer.html?file=" + b64("/files/e 1.pdf")).size());
	}

	/**
	 * On first launch the drawer is open, so back closes it instead of finishing; openDrawer and
	 * closeDrawer only start their slides.
	 */
	@Test
	public void drawerOpensClosesAndTakesBackFirst() throws Exception {
		launch();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// OPENED | CLOSING is 5: the drawer was open and its close has begun.
		assertEquals(OPENED | CLOSING, drawerMoves());
		launch();
		activity.openDrawer();
		assertEquals(OPENING, drawerMoves());
		activity.closeDrawer();
		// OPENING | CLOSING is 6: both moves have started and neither has finished.
		assertEquals(OPENING | CLOSING, drawerMoves());
	}

	private void start() {
		// Written before launch, so the flag is already stored when the activity starts.
		Reader.getPreferences().putBoolean("sideWebViewShownOnce", true);
		launch();
	}

	/** Lets the drawer animate and the background notification check finish. */
	private static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// AsyncTask.execute queues onto the shared serial executor, so the latch counts down only
		// after tasks queued before it, such as the background check.
		AsyncTask.execute(done::countDown);
		// Fails the test if that work has not finished within 5 seconds.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// One second of main-looper time then runs the drawer's animation steps and any posted
		// results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * The left drawer's DrawerLayout openState flags. Robolectric's WebView takes no frame, so the
	 * drawer has no width and an animated slide never settles: only its start shows.
	 */
	private int drawerMoves() throws Exception {
		// openState is private, so it is read through reflection.
		Field state = DrawerLayout.LayoutParams.class.getDeclaredField("openState");
		state.setAccessible(true);
		// The side fragment's view is the drawer child whose layout params hold the flags.
		return state.getInt(activity.findViewById(R.id.side_fragment).getLayoutParams());
	}

	private boolean drawerOpen() {
		// START is the left edge in left-to-right layouts.
		return activity.getDrawerLayout().isDrawerOpen(GravityCompat.START);
	}

	private View tab(int id) {
		return activity.findViewById(id);
	}

	private String title() {
		return activity.getSupportActionBar().getTitle().toString();
	}

	private static String latest(String editionId) {
		return b64("{\"editionId\":\"" + editionId + "\",\"userId\":\"" + b64("u@x.org") + "\"}");
	}
}
