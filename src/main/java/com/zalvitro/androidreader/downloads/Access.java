/*
 * Record of one edition's access, with an access flag and an AccessibilityType.
 * getAccessibilityString turns its three fields into JSON with Gson and then Base64-encodes that
 * text for the web app.
 */
package com.zalvitro.androidreader.downloads;

import com.google.gson.Gson;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;

import utils.Base64Encoder;

public class Access {

	private static final Gson gson = new Gson();

	// Field names are the JSON keys the web app reads.
	private Long editionId;
	private boolean hasAccess;
	private AccessibilityType type;

	public static Access create(Long editionId, boolean hasAccess, AccessibilityType type) {
		Access access = new Access();
		access.editionId = editionId;
		access.hasAccess = hasAccess;
		access.type = type;
		return access;
	}

	AccessibilityType getType() {
		return type;
	}

	/**
	 * Gson leaves out null fields by default, so a null editionId or type produces no key at all.
	 */
	public String getAccessibilityString() {
		return Base64Encoder.encode(gson.toJson(this));
	}
}
