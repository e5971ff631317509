/*
 * Keeps per-user edition access records and per-edition yes/no answers from the web app in memory
 * as one State object. start loads that object from the DataStore as JSON under one name, and stop
 * saves it there. Every method except register is synchronized on the singleton. getAccess merges
 * the two maps: it takes the stored record, or a purchasable default when there is none, and
 * grants access when any answer for that edition is true.
 */
package com.zalvitro.androidreader.downloads;

import android.content.Context;

import com.google.gson.Gson;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;

import utils.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AccessManager {

	public static final AccessManager INSTANCE = new AccessManager();

	private static final String STORE_NAME = "access";
	private static final Gson gson = new Gson();

	private Context context;
	private State state = new State();

	// Persisted form. Keys are strings so they survive the JSON round trip.
	private static class State {
		// user id -> edition id -> access
		Map<String, Map<String, Access>> accesses = new HashMap<String, Map<String, Access>>();
		// edition id -> type -> answer from the web app
		Map<String, Map<String, Boolean>> editionAccess = new HashMap<String, Map<String, Boolean>>();
	}

	private AccessManager() {
	}

	public void register(Context context) {
		this.context = context.getApplicationContext();
	}

	public synchronized void start() {
		try {
			// A missing store gives a fresh state; any other read error is logged and keeps the
			// state already in memory.
			State loaded = gson.fromJson(Reader.getDataStore().load(STORE_NAME), State.class);
			state = loaded != null ? loaded : new State();
		} catch (FileNotFoundException e) {
			state = new State();
		} catch (IOException e) {
			Logger.error("AccessManager", "Failed to load access state: " + e);
		}
	}

	public synchronized void stop() {
		try {
			Reader.getDataStore().save(gson.toJson(state), STORE_NAME);
		} catch (IOException e) {
			Logger.error("AccessManager", "Failed to save access state: " + e);
		}
	}

	public synchronized void updateAccess(String userId, Map accessByEdition) {
		// A null user id is filed under the empty-string key, which is the same key getAccess
		// looks up for null.
		String key = userId == null ? "" : userId;
		Map<String, Access> userAccesses = state.accesses.get(key);
		if (userAccesses == null) {
			userAccesses = new HashMap<String, Access>();
			state.accesses.put(key, userAccesses);
		}
		for (Object entryObj : accessByEdition.entrySet()) {
			Map.Entry entry = (Map.Entry) entryObj;
			// Keys become strings, so Long 42 becomes "42" and matches getAccess's
			// String.valueOf(editionId). A new entry for an edition replaces the old one, and a
			// value that is not an Access throws ClassCastException after the earlier entries are
			// already stored.
			userAccesses.put(String.valueOf(entry.getKey()), (Access) entry.getValue());
		}
	}

	public synchronized void setEditionAccess(String type, String editionId, boolean result) {
		Map<String, Boolean> types = state.editionAccess.get(editionId);
		if (types == null) {
			types = new HashMap<String, Boolean>();
			state.editionAccess.put(editionId, types);
		}
		// A later answer for the same type replaces the earlier one, and answers are never removed
		// here.
		types.put(type, result);
	}

	public synchronized Access getAccess(String userId, long editionId) {
		String id = String.valueOf(editionId);
		Map<String, Access> userAccesses = state.accesses.get(userId == null ? "" : userId);
		Access access = userAccesses != null ? userAccesses.get(id) : null;
		if (access == null) {
			access = Access.create(editionId, false, AccessibilityType.PURCHASABLE);
		}
		// Any positive answer from the web app grants access, whatever the stored state says.
		Map<String, Boolean> types = state.editionAccess.get(id);
		// Example: the answers {"sub": false, "gift": true} for edition 7 turn a stored no-access
		// PURCHASABLE record into a new record with access true and type PURCHASABLE, and the
		// stored record stays unchanged. If every answer is false, the stored record is returned
		// as it is.
		if (types != null && types.containsValue(Boolean.TRUE)) {
			return Access.create(editionId, true, access.getType());
		}
		return access;
	}
}
