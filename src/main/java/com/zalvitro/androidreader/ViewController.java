/*
 * Drives the native views around a BaseActivity's web content: the tab bar with its six page tabs,
 * the action bar title, a message overlay, and the edition-info and categories text views. setUp
 * must run once the activity's layout is in place, because every method except the action-bar ones
 * uses the views it looks up, and they are null before that. Tabs carry two separate marks,
 * selected and activated, and each tab method shows the bar again.
 */
package com.zalvitro.androidreader;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ViewController
{

	private final BaseActivity activity;

	// Tab views by page key
	private final Map<String, View> tabs = new LinkedHashMap<String, View>();

	private View tabBar;
	private TextView messageView;
	private TextView editionInfoView;
	private TextView categoriesView;

	/**
	 * Public flag that is true while the overlay from handleMessage is showing and false after
	 * closeModal.
	 */
	public boolean modalOpen = false;

	public ViewController(BaseActivity activity) {
		this.activity = activity;
	}

	// Find the views of activity_base
	public void setUp() {
		tabBar = activity.findViewById(R.id.tab_bar);
		messageView = activity.findViewById(R.id.message_overlay);
		editionInfoView = activity.findViewById(R.id.edition_info);
		categoriesView = activity.findViewById(R.id.categories);

		// Keys are the page keys that selectTab and highlightTab receive; an unknown key matches
		// no tab.
		tabs.put("start-page", activity.findViewById(R.id.tab_start_page));
		tabs.put("home-page", activity.findViewById(R.id.tab_home_page));
		tabs.put("editions-page", activity.findViewById(R.id.tab_editions_page));
		tabs.put("downloads-page", activity.findViewById(R.id.tab_downloads_page));
		tabs.put("help-page", activity.findViewById(R.id.tab_help_page));
		tabs.put("login-page", activity.findViewById(R.id.tab_login_page));
	}


	/***********************************************************************************************
	 * Tab bar
	 **********************************************************************************************/

	public void hideNavigation() {
		tabBar.setVisibility(View.GONE);
	}

	public void showNavigation() {
		tabBar.setVisibility(View.VISIBLE);
	}

	public void resetNavigationState() {
		clearTabSelection();
		showNavigation();
	}

	// Marking a tab shows the bar
	public void selectTab(String key) {
		// Adds the selected mark without clearing other tabs, so several tabs can stay selected
		// until clearTabSelection runs; an unknown key still shows the bar.
		View tab = tabs.get(key);
		if (tab != null) tab.setSelected(true);
		showNavigation();
	}

	public void clearTabSelection() {
		// Resets both marks on every tab, so highlightTab starts from a bare bar.
		for (View tab : tabs.values()) {
			tab.setSelected(false);
			tab.setActivated(false);
		}
	}

	public void highlightTab(String key) {
		// Unlike selectTab, this clears every mark first, so afterwards exactly one tab is
		// activated, or none if the key is unknown.
		clearTabSelection();
		View tab = tabs.get(key);
		if (tab != null) tab.setActivated(true);
		showNavigation();
	}

	public void showCombinedDownloads(String url) {
		highlightTab("downloads-page");
	}

	public void onArticleClosed() {
		showNavigation();
	}


	/***********************************************************************************************
	 * Action bar
	 **********************************************************************************************/

	public void hideActionBar() {
		activity.getSupportActionBar().hide();
	}

	// Show the in-app browser's current URL as the title
	public void setCurrentFragmentUrl() {
		// The title comes from the activity's in-app browser fragment; getCurrentUrl returns null
		// while that fragment has no web view.
		activity.getSupportActionBar().setTitle(activity.inAppBrowserFragment.getCurrentUrl());
		activity.getSupportActionBar().show();
	}

	public void resetInAppBrowser() {
		// Puts the app name back as the title in place of a browser URL.
		activity.getSupportActionBar().setTitle(R.string.app_name);
		activity.getSupportActionBar().show();
	}


	/***********************************************************************************************
	 * Messages and info
	 **********************************************************************************************/

	public void handleMessage(String message) {
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
		// Set together with the overlay's visibility; closeModal clears both together.
		modalOpen = true;
	}

	public void closeModal() {
		messageView.setVisibility(View.GONE);
		modalOpen = false;
	}

	public void updateEditionInfo(String info) {
		editionInfoView.setText(info);
	}

	// Show category names from a JSON array of strings or {"name": ...} objects
	public void showCategories(String json) {
		List<String> names = new ArrayList<String>();
		try {
			JSONArray list = new JSONArray(json);
			for (int i = 0; i < list.length(); i++) {
				Object item = list.get(i);
				if (item instanceof JSONObject) {
					// optString yields an empty string when the object has no name, so such an
					// item adds an empty entry.
					names.add(((JSONObject) item).optString("name"));
				} else {
					names.add(String.valueOf(item));
				}
			}
		} catch (JSONException e) {
			// Malformed JSON drops any names parsed so far and empties the view. For example,
			// ["Sport",{"name":"News"}] shows "Sport, News", while "{}" is not an array and shows
			// nothing.
			names.clear();
		}
		categoriesView.setText(TextUtils.join(", ", names));
	}

}
