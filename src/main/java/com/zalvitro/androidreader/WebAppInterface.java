/*
 * Exposes the WebAppBridge calls to page JavaScript, with each method forwarding to the
 * BaseActivity method of the same name. Three calls act directly on the calling thread:
 * setCurrentUser writes to the app's UserSession, and hasPendingIntent and hasPermission return
 * the activity's answer to the page. Every other method posts a lambda with runOnUiThread and
 * returns at once. The page therefore gets no result from these calls, and anything that goes
 * wrong in the activity happens later on the UI thread, not inside the page's call.
 */
package com.zalvitro.androidreader;

import android.webkit.JavascriptInterface;

/**
 * What a page of the web app reaches as window.AndroidApp: the WebAppBridge calls that the web app
 * makes, registered on each web view by BaseWebFragment. The page's calls arrive on a background
 * thread, so each one that changes the screen is handed to the activity on the UI thread.
 */
public class WebAppInterface
{

	/**
	 * Name of the JavaScript global under which pages find this object; changing it breaks every
	 * page call that uses that name.
	 */
	public static final String NAME = "AndroidApp";

	/**
	 * Receiver of every forwarded call, fixed for the life of this object.
	 */
	private final BaseActivity activity;

	public WebAppInterface(BaseActivity activity) {
		this.activity = activity;
	}

	// The signed-in user as UserSession reads it; an empty email signs out
	@JavascriptInterface
	public void setCurrentUser(String email, String userId, String token) {
		// Runs on the page's thread, not the UI thread, so the session has changed before the
		// page's call returns, unlike the posted calls below.
		Reader.getUserSession().setCurrentUser(email, userId, token);
	}

	// Answers read state only, so they are given on the page's thread
	@JavascriptInterface
	public boolean hasPendingIntent() {
		return activity.hasPendingIntent();
	}

	@JavascriptInterface
	public boolean hasPermission(String type) {
		// The type string reaches the activity unchanged, and the answer is read on the page's
		// thread like hasPendingIntent.
		return activity.hasPermission(type);
	}

	/***********************************************************************************************
	 * Messages
	 **********************************************************************************************/

	@JavascriptInterface
	public void sendMessage(String messageJson) {
		// Because this method runs off the UI thread, runOnUiThread queues the lambda rather than
		// running it. Calls posted one after another from the same thread therefore run in the
		// order they were made.
		activity.runOnUiThread(() -> activity.sendMessage(messageJson));
	}

	@JavascriptInterface
	public void sendWrapperMessage(String data) {
		activity.runOnUiThread(() -> activity.sendWrapperMessage(data));
	}

	@JavascriptInterface
	public void handleViewMessage(String message) {
		activity.runOnUiThread(() -> activity.handleViewMessage(message));
	}

	@JavascriptInterface
	public void onEditionInfo(long editionId, String info) {
		// The lambda captures the long id and the text as they were at call time, and ids stay
		// numeric here, unlike the string ids of openArticle.
		activity.runOnUiThread(() -> activity.onEditionInfo(editionId, info));
	}

	@JavascriptInterface
	public void logMessage(String message) {
		activity.runOnUiThread(() -> activity.logMessage(message));
	}

	@JavascriptInterface
	public void setPendingError(String errorMessage) {
		activity.runOnUiThread(() -> activity.setPendingError(errorMessage));
	}

	@JavascriptInterface
	public void showPendingError() {
		// setPendingError and showPendingError go through the same queue, so a setPendingError
		// sent before showPendingError is handled first.
		activity.runOnUiThread(() -> activity.showPendingError());
	}

	@JavascriptInterface
	public void sendUserCredentials() {
		activity.runOnUiThread(() -> activity.sendUserCredentials());
	}

	@JavascriptInterface
	public void setEmbedded(boolean embedded) {
		activity.runOnUiThread(() -> activity.setEmbedded(embedded));
	}

	/***********************************************************************************************
	 * Pages and navigation
	 **********************************************************************************************/

	@JavascriptInterface
	public void parseCustomTabs() {
		activity.runOnUiThread(() -> activity.parseCustomTabs());
	}

	@JavascriptInterface
	public void onMainPageOpened(String url) {
		activity.runOnUiThread(() -> activity.onMainPageOpened(url));
	}

	@JavascriptInterface
	public void openPage(String url) {
		// No check or resolving of the url happens here; it is passed on exactly as received.
		activity.runOnUiThread(() -> activity.openPage(url));
	}

	@JavascriptInterface
	public void openArticle(String editionId, String articleId, boolean animate) {
		// All three values are forwarded as received, with the ids kept as strings.
		activity.runOnUiThread(() -> activity.openArticle(editionId, articleId, animate));
	}

	@JavascriptInterface
	public void openEditionInBrowser(String url) {
		activity.runOnUiThread(() -> activity.openEditionInBrowser(url));
	}

	@JavascriptInterface
	public void showWrapperPage(String url) {
		activity.runOnUiThread(() -> activity.showWrapperPage(url));
	}

	@JavascriptInterface
	public void showSettings() {
		activity.runOnUiThread(() -> activity.showSettings());
	}

	@JavascriptInterface
	public void openInAppBrowser(String url) {
		activity.runOnUiThread(() -> activity.openInAppBrowser(url));
	}

	@JavascriptInterface
	public void openPdf(String path) {
		activity.runOnUiThread(() -> activity.openPdf(path));
	}

	@JavascriptInterface
	public void handlePendingIntent() {
		// hasPendingIntent answers at once on the page's thread, but this call is only queued, so
		// other UI-thread work may run between the page's check and the handling.
		activity.runOnUiThread(() -> activity.handlePendingIntent());
	}

	@JavascriptInterface
	public void openDrawer() {
		activity.runOnUiThread(() -> activity.openDrawer());
	}

	@JavascriptInterface
	public void closeDrawer() {
		activity.runOnUiThread(() -> activity.closeDrawer());
	}

	@JavascriptInterface
	public void setLatestEdition(String editionData) {
		activity.runOnUiThread(() -> activity.setLatestEdition(editionData));
	}

	@JavascriptInterface
	public void onPageClosed(String url) {
		activity.runOnUiThread(() -> activity.onPageClosed(url));
	}

	/***********************************************************************************************
	 * Dialogs
	 **********************************************************************************************/

	@JavascriptInterface
	public void showLoginDialog(String[] stringArray) {
		// The String arrays of showLoginDialog, showModal and showEditionModal are handed over as
		// received, with no check of their length here.
		activity.runOnUiThread(() -> activity.showLoginDialog(stringArray));
	}

	@JavascriptInterface
	public void showLoginIssue(String message, boolean isError) {
		activity.runOnUiThread(() -> activity.showLoginIssue(message, isError));
	}

	@JavascriptInterface
	public void dismissLoginDialog() {
		activity.runOnUiThread(() -> activity.dismissLoginDialog());
	}

	@JavascriptInterface
	public void login(String username, String password) {
		// Username and password pass straight through as strings, and nothing is kept in this
		// object.
		activity.runOnUiThread(() -> activity.login(username, password));
	}

	@JavascriptInterface
	public void resetPassword(String username) {
		activity.runOnUiThread(() -> activity.resetPassword(username));
	}

	@JavascriptInterface
	public void showSessionDialog(String progressMessage, String displayDialog) {
		activity.runOnUiThread(() -> activity.showSessionDialog(progressMessage, displayDialog));
	}

	@JavascriptInterface
	public void setDialogMessage(String message) {
		activity.runOnUiThread(() -> activity.setDialogMessage(message));
	}

	@JavascriptInterface
	public void dismissSessionDialog() {
		activity.runOnUiThread(() -> activity.dismissSessionDialog());
	}

	@JavascriptInterface
	public void showModal(String[] args) {
		activity.runOnUiThread(() -> activity.showModal(args));
	}

	@JavascriptInterface
	public void showEditionModal(String[] stringArray) {
		activity.runOnUiThread(() -> activity.showEditionModal(stringArray));
	}

	/***********************************************************************************************
	 * Billing and access
	 **********************************************************************************************/

	@JavascriptInterface
	public void setBillingState(boolean available, String data) {
		activity.runOnUiThread(() -> activity.setBillingState(available, data));
	}

	@JavascriptInterface
	public void purchaseEdition(String editionId) {
		// Purchases are posted like the other calls, so the page learns nothing about the purchase
		// from this call's return.
		activity.runOnUiThread(() -> activity.purchaseEdition(editionId));
	}

	@JavascriptInterface
	public void handlePurchaseVerification(String purchaseResultJson) {
		activity.runOnUiThread(() -> activity.handlePurchaseVerification(purchaseResultJson));
	}

	@JavascriptInterface
	public void showEditionList(String editionListJson) {
		activity.runOnUiThread(() -> activity.showEditionList(editionListJson));
	}

	@JavascriptInterface
	public void updateEditionAccess(String type, boolean result, String editionId) {
		// The parameters arrive as type, result, editionId, while AccessManager.setEditionAccess
		// takes type, editionId, result.
		activity.runOnUiThread(() -> activity.updateEditionAccess(type, result, editionId));
	}

	/***********************************************************************************************
	 * Categories, security
	 **********************************************************************************************/

	@JavascriptInterface
	public void saveCategoryList(String categoryListJson) {
		// The category JSON is forwarded as a string and is not parsed here.
		activity.runOnUiThread(() -> activity.saveCategoryList(categoryListJson));
	}

	@JavascriptInterface
	public void loadCategories() {
		activity.runOnUiThread(() -> activity.loadCategories());
	}

	@JavascriptInterface
	public void handleCategories(String categories) {
		activity.runOnUiThread(() -> activity.handleCategories(categories));
	}

	@JavascriptInterface
	public void updateDownloadCategories(String categories) {
		activity.runOnUiThread(() -> activity.updateDownloadCategories(categories));
	}

	@JavascriptInterface
	public void checkReauthentication() {
		// Security checks go into the same queue, so they run after any UI calls the page made
		// before them.
		activity.runOnUiThread(() -> activity.checkReauthentication());
	}

	@JavascriptInterface
	public void checkSecurityOnStart() {
		activity.runOnUiThread(() -> activity.checkSecurityOnStart());
	}

	@JavascriptInterface
	public void setSecurityLock(boolean locked) {
		activity.runOnUiThread(() -> activity.setSecurityLock(locked));
	}

}
