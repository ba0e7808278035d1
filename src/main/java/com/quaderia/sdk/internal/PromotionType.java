/*
 * Maps each promotion kind to its string value. fromValue matches case-insensitively, so "Grid"
 * gives GRID, and unknown strings give null.
 */
package com.quaderia.sdk.internal;

public enum PromotionType {
	INTERSTITIAL("interstitial"), GRID("grid"), RECOMMENDED_APPS("recommended");

	public String value;

	PromotionType(String value) {
		this.value = value;
	}

	public static PromotionType fromValue(String value) {
		if (value.equalsIgnoreCase(GRID.value)) {
			return GRID;
		} else if (value.equalsIgnoreCase(INTERSTITIAL.value)) {
			return INTERSTITIAL;
		} else if (value.equalsIgnoreCase(RECOMMENDED_APPS.value)) {
			return RECOMMENDED_APPS;
		} else {
			return null;
		}
	}
}
