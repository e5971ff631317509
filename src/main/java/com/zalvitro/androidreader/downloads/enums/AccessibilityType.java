/*
 * Access kinds; AccessManager uses PURCHASABLE as the default for unknown editions.
 */
package com.zalvitro.androidreader.downloads.enums;

public enum AccessibilityType {
	PURCHASABLE, PURCHASED
}
