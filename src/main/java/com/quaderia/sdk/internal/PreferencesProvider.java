/*
 * Lazily opens the SDK's private SharedPreferences on the first call and returns that same
 * instance afterwards. Only the first caller's context is used.
 */
package com.quaderia.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferencesProvider {
	private static SharedPreferences preferences = null;

	/**
	 * Synchronized, so concurrent first calls open the preferences only once.
	 */
	public static synchronized SharedPreferences getPreferences(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences("quaderia.sdk.preferences", Context.MODE_PRIVATE);
		}

		return preferences;
	}
}
