/*
 * Application subclass that, when the process starts, loads Config and StringResources and then
 * builds four app-wide helpers kept in static fields. Other classes reach the helpers through the
 * static getters, which return null until onCreate has run.
 */
package com.zalvitro.androidreader;

import android.app.Application;

import utils.Config;
import utils.Crypto;
import utils.DataStore;
import utils.Preferences;
import utils.StringResources;
import utils.UserSession;

/** The application: loads the settings and texts, and holds the app-wide helpers. */
public class Reader extends Application {
	private static DataStore dataStore;
	private static UserSession userSession;
	private static Preferences preferences;
	private static Crypto crypto;

	@Override
	public void onCreate() {
		super.onCreate();
		Config.load(this);
		StringResources.load(this);
		// Each helper receives the application itself as its context.
		dataStore = new DataStore(this);
		userSession = new UserSession(this);
		preferences = new Preferences(this);
		crypto = new Crypto(this);
	}

	public static DataStore getDataStore() {
		return dataStore;
	}

	public static UserSession getUserSession() {
		return userSession;
	}

	public static Preferences getPreferences() {
		return preferences;
	}

	public static Crypto getCrypto() {
		return crypto;
	}
}
