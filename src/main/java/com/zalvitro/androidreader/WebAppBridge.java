package com.zalvitro.androidreader;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

/**
 * The web app's way into the activity: each call the web app makes of the Android side. Answers go
 * back into the web views through callWebApp (side web app) and callMainWebApp (main web app).
 */
public interface WebAppBridge {

	// Calls into the web views
	void callWebApp(String methodName, String... params);
	void callMainWebApp(String methodName, String... params);
	void sendMessage(String messageJson);
	void sendWrapperMessage(String data);
	void handleViewMessage(String message);
	void onEditionInfo(long editionId, String info);
	void logMessage(String message);
	void setPendingError(String errorMessage);
	void showPendingError();
	void sendUserCredentials();
	void setEmbedded(boolean embedded);

	// Pages and navigation
	void showMainPage();
	void onMainPageOpened(String url);
	void openPage(String url);
	void openArticle(String editionId, String articleId, boolean animate);
	void openEditionInBrowser(String url);
	void showWrapperPage(String url);
	void showSettings();
	void openInAppBrowser(String url);
	void onInAppBrowserPageChanged();
	void openPdf(String path);
	void parseCustomTabs();
	void handleUri(Uri uri);
	void handlePendingIntent();
	boolean hasPendingIntent();
	void openDrawer();
	void closeDrawer();

	// Latest edition
	void setLatestEdition(String editionData);
	void goLatestEdition(Long editionId, String accessibility, String fileUri);
	void onPageClosed(String url);

	// Dialogs
	void showLoginDialog(String[] stringArray);
	void showLoginIssue(String message, boolean isError);
	void dismissLoginDialog();
	void login(String username, String password);
	void resetPassword(String username);
	void showSessionDialog(String progressMessage, String displayDialog);
	void setDialogMessage(String message);
	void dismissSessionDialog();
	void showModal(String[] args);
	void showEditionModal(String[] stringArray);

	// Billing and access
	void setBillingState(boolean available, String data);
	void purchaseEdition(String editionId);
	void handlePurchaseVerification(String purchaseResultJson);
	void showEditionList(String editionListJson);
	void updateEditionAccess(String type, boolean result, String editionId);

	// Categories and downloads
	void saveCategoryList(String categoryListJson);
	void loadCategories();
	void handleCategories(String categories);
	void updateDownloadCategories(String categories);

	// Security
	void checkReauthentication();
	void checkSecurityOnStart();
	void setSecurityLock(boolean locked);

	// Other apps and permissions
	boolean startActivitySafely(Intent intent, int packageMissing);
	void startIntents(List<Intent> intentList, int messageId);
	boolean hasPermission(String type);
}
