/*
 * Robolectric tests for the session side of the reader activity: the JavaScript bridge object in
 * its web views, the login, session, modal and edition dialogs, device reauthentication, the
 * startup security lock and messages sent into the pages. Each test launches the activity, then
 * calls its methods directly or presses a button of the dialog being shown through press. It then
 * checks the result in the recorded web-view calls returned by sent and mainJs, in views, or in
 * Robolectric shadows. secure marks the shadow KeyguardManager as secured so that later checks
 * take the secured path, and locked reads the security lock from the tab bar and the drawer.
 */
package com.zalvitro.androidreader;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class SessionTest extends AppTest {
	/**
	 * Clicks the given button of the dialog that dialog() returns, then idles so that work posted
	 * by the click runs before the caller's next check.
	 */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Sets both the keyguard-secure and the device-secure flag, so the device counts as secured
	 * whichever of the two KeyguardManager checks the activity makes.
	 */
	private void secure() {
		KeyguardManager km = activity.getSystemService(KeyguardManager.class);
		shadowOf(km).setIsKeyguardSecure(true);
		shadowOf(km).setIsDeviceSecure(true);
	}

	/**
	 * True only when the tab bar is GONE and the left drawer is locked closed at the same time;
	 * either one alone does not count as locked.
	 */
	private boolean locked() {
		return activity.findViewById(R.id.tab_bar).getVisibility() == View.GONE && activity.getDrawerLayout().getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
	}

	@Test
	public void webAppReachesActivityThroughInterfaceOnMainThread() throws Exception {
		launch();
		WebView side = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.side_fragment).getView();
		WebAppInterface app = (WebAppInterface) shadowOf(side).getJavascriptInterface(WebAppInterface.NAME);
		assertNotNull(shadowOf((WebView) activity.mainFragment.getView()).getJavascriptInterface(WebAppInterface.NAME));
		assertTrue(side.getSettings().getAllowFileAccess());
		// openPage runs on a second thread that is joined at once. The load is recorded only after
		// idle, which shows that the interface hands the call to the main thread instead of
		// loading on the caller's thread.
		Thread page = new Thread(() -> app.openPage("file:///android_asset/content/help.html"));
		page.start();
		page.join();
		assertTrue(sent("load file:///android_asset/content/help.html").isEmpty());
		idle();
		assertEquals(1, sent("load file:///android_asset/content/help.html").size());
		assertTrue(activity.findViewById(R.id.tab_help_page).isSelected());
		app.showLoginDialog(new String[]{"Sign in", "Email", "Password", "Reset", "Login"});
		assertTrue(dialog().isShowing());
		app.setBillingState(true, b64("[{\"editionId\":41}]"));
		idle();
		assertTrue(activity.billingReady);
		app.setCurrentUser("u@x", "42", "tk");
		app.sendUserCredentials();
		idle();
		assertEquals("onUserCredentialsAvailable(\"42\",\"tk\")", mainJs());
		// An empty user with null id and token. The recorded calls are cleared first so the
		// credentials sent above do not count, and nothing starting with onUserCredentials may
		// follow.
		app.setCurrentUser("", null, null);
		WebCalls.calls.clear();
		app.sendUserCredentials();
		idle();
		assertTrue(sent("onUserCredentials").isEmpty());
	}

	@Test
	public void loginDialog() throws Exception {
		launch();
		activity.showLoginDialog(new String[]{"Sign in", "Email", "Password", "Reset", "Login"});
		AlertDialog d = dialog();
		((TextView) d.findViewById(R.id.username)).setText("a@b.c");
		((TextView) d.findViewById(R.id.password)).setText("pw");
		// Positive sends login and neutral sends resetPassword, both with the typed values
		// base64-encoded, as the first two expected calls below show.
		press(BUTTON_POSITIVE);
		press(BUTTON_NEUTRAL);
		activity.showLoginIssue("Wrong password", true);
		assertEquals("Wrong password", text(d.findViewById(R.id.dialog_message)));
		// Showing the login dialog again while it is open leaves the same dialog current, not a
		// second one.
		activity.showLoginDialog(new String[]{"Again", "", "", "", ""});
		assertEquals(d, dialog());
		activity.dismissLoginDialog();
		assertFalse(d.isShowing());
		// Called directly, the values are not base64-encoded but escaped into JavaScript strings,
		// so the quote in a"b gets a backslash before it.
		activity.login("a\"b", "p");
		activity.resetPassword("a\"b");
		assertEquals(asList("AppApi.session.login(\"" + b64("a@b.c") + "\",\"" + b64("pw") + "\")",
				"AppApi.session.resetPassword(\"" + b64("a@b.c") + "\")",
				"AppApi.session.login(\"a\\\"b\",\"p\")", "AppApi.session.resetPassword(\"a\\\"b\")"), sent("AppApi.session"));
		// With useStaticLoginPage set, the issue goes to the page as onLoginIssue, and false as
		// the second argument becomes the level "info".
		setConfig("useStaticLoginPage", true);
		activity.showLoginIssue("Hi", false);
		assertEquals("onLoginIssue(\"Hi\",\"info\")", mainJs());
	}

	@Test
	public void sessionDialog() {
		launch();
		// A second argument of "true" shows the positive button with the given label; "yes" leaves
		// it GONE.
		activity.showSessionDialog("Continue", "true");
		AlertDialog d = dialog();
		assertEquals("Continue", text(d.getButton(BUTTON_POSITIVE)));
		press(BUTTON_POSITIVE);
		assertEquals(1, sent("AppApi.session.onSessionAction(").size());
		activity.setDialogMessage("Almost done");
		assertEquals("Almost done", text(d.findViewById(R.id.dialog_message)));
		activity.dismissSessionDialog();
		assertFalse(d.isShowing());
		activity.showSessionDialog("Continue", "yes");
		assertEquals(View.GONE, dialog().getButton(BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void modalButtonsReportTheirIndex() {
		launch();
		// Each pass opens a fresh modal with five labels, and positive, negative and neutral must
		// report 2, 1 and 0. With four labels negative reports 0, and with three positive reports
		// 0, which gives the expected list below.
		for (int button : new int[]{BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL}) {
			activity.showModal(new String[]{"T", "M", "Cancel", "Later", "OK"});
			press(button);
		}
		activity.showModal(new String[]{"T", "M", "No", "Yes"});
		press(BUTTON_NEGATIVE);
		activity.showModal(new String[]{"T", "M", "OK"});
		press(BUTTON_POSITIVE);
		assertEquals("[(2), (1), (0), (0), (0)]", sent("AppApi.modal").toString().replace("AppApi.modal.callActionWithIndex", ""));
	}

	@Test
	public void editionModalRemembersDownload() {
		String[] labels = {"Open", "How?", "Remember", "Live", "Download", "Cancel"};
		launch();
		// The second call adds no second dialog. With the box ticked, positive sends download, and
		// after the relaunch the remembered choice sends download again without showing a dialog,
		// so the test expects 2 calls and 1 shown dialog in all.
		activity.showEditionModal(labels);
		activity.showEditionModal(labels);
		((CheckBox) dialog().findViewById(R.id.remember_choice_checkbox)).setChecked(true);
		press(BUTTON_POSITIVE);
		launch();
		activity.showEditionModal(labels);
		assertEquals(2, sent("AppApi.openEditionModal.download()").size());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void reauthentication() {
		launch();
		View content = activity.findViewById(R.id.content_view);
		// With no secure lock screen the content stays visible; once the device is secured, the
		// check hides the content and adds the biometric prompt fragment.
		activity.checkReauthentication();
		assertEquals(View.VISIBLE, content.getVisibility());
		secure();
		activity.checkReauthentication();
		idle();
		assertEquals(View.INVISIBLE, content.getVisibility());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
		// A result of -1 is RESULT_OK, so the content shows again and an immediate second check
		// keeps it shown; 0, RESULT_CANCELED, finishes the activity.
		shadowOf(activity).receiveResult(credentialPrompt(), -1, null);
		assertEquals(View.VISIBLE, content.getVisibility());
		activity.checkReauthentication();
		assertEquals(View.VISIBLE, content.getVisibility());
		shadowOf(activity).receiveResult(credentialPrompt(), 0, null);
		assertTrue(activity.isFinishing());
	}

	/** The device credential screen that the biometric prompt falls back to on an error. */
	private Intent credentialPrompt() {
		activity.startDeviceCredentialPrompt();
		// Activities started for result are taken in order, skipping those whose action contains
		// PERMISSION, such as permission requests, so the first other one is returned.
		IntentForResult r;
		while ((r = shadowOf(activity).getNextStartedActivityForResult()).intent.getAction().contains("PERMISSION")) ;
		return r.intent;
	}

	@Test
	public void securityOnStart() {
		launch();
		// On an unsecured device the forced security page is requested and the app is locked. Once
		// the device is secured, a second check sends continueStartup, and setSecurityLock(false)
		// then lifts the lock.
		activity.checkSecurityOnStart();
		assertEquals(1, sent("AppApi.showForcedSecurityPage()").size());
		assertTrue(locked());
		secure();
		activity.checkSecurityOnStart();
		assertEquals(1, sent("AppApi.continueStartup()").size());
		activity.setSecurityLock(false);
		assertFalse(locked());
	}

	@Test
	public void forcedSecurityOnStart() throws Exception {
		// Set before launch so that the launch itself already shows the forced page. After
		// securing, two onStart calls still send continueStartup once and leave the app unlocked.
		setConfig("forceDeviceAuthentication", true);
		launch();
		assertEquals(1, sent("AppApi.showForcedSecurityPage()").size());
		assertTrue(locked());
		secure();
		activity.onStart();
		activity.onStart();
		assertEquals(1, sent("AppApi.continueStartup()").size());
		assertFalse(locked());
	}

	@Test
	public void messages() throws Exception {
		launch();
		// The JSON is escaped into a JavaScript string literal: each quote becomes \", the
		// backslash becomes \\ and the newline becomes \n, as the expected handleMessage call
		// shows.
		activity.sendMessage("{\"a\":\"b\\c\"}\n");
		// A wrapper message sent before showWrapperPage is not delivered; only "x", sent after it,
		// reaches wrapperAction.
		activity.sendWrapperMessage("early");
		activity.showWrapperPage("file:///wrapper.html");
		activity.sendWrapperMessage("x");
		activity.handleViewMessage("Saved");
		activity.onEditionInfo(7, "Edition 7");
		activity.logMessage("oops");
		activity.setPendingError("Failed");
		// Two showPendingError calls send displayErrorMessage once, so the first call uses up the
		// pending error.
		activity.showPendingError();
		activity.showPendingError();
		// No current user is stored yet, so nothing is sent. The preferences are written with
		// commit, which writes at once, and hold currentUser plus the userId. and token. keys for
		// that user, so the next call sends id 42 and token tk.
		activity.sendUserCredentials();
		assertEquals(asList("AppApi.handleMessage(\"{\\\"a\\\":\\\"b\\\\c\\\"}\\n\")"), sent("AppApi.handleMessage"));
		assertEquals(asList("wrapperAction.handleMessage(\"x\")"), sent("wrapperAction"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.message_overlay).getVisibility());
		assertEquals("Saved", text(activity.findViewById(R.id.message_overlay)));
		assertEquals("Edition 7", text(activity.findViewById(R.id.edition_info)));
		assertTrue(Reader.getDataStore().load("error.log").contains("oops\n"));
		assertEquals(asList("AppApi.session.displayErrorMessage(\"Failed\")"), sent("AppApi.session.displayErrorMessage"));
		assertTrue(sent("onUserCredentials").isEmpty());
		activity.getSharedPreferences("session", 0).edit()
				.putString("currentUser", "u@x").putString("userId.u@x", "42").putString("token.u@x", "tk").commit();
		activity.sendUserCredentials();
		assertEquals("onUserCredentialsAvailable(\"42\",\"tk\")", mainJs());
	}
}
