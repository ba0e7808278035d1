/*
 * Listens on the shared bus for push-registration events and, when the event's token equals the
 * stored GCM.ID preference, sets GCM.registered to true.
 */
package com.quaderia.sdk.internal.events;

import android.content.SharedPreferences;

import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.PreferencesProvider;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.requests.PushEvents;
import com.squareup.otto.Subscribe;

public final class GcmRegistrationListener {
	
	/**
	 * Registering here means each instance receives events from the moment it is built.
	 */
	public GcmRegistrationListener() {
		BusHolder.getBus().register(this);
	}

	@Subscribe
	public final void onGcmRegistered(PushEvents.PushRegisteredEvent event) {
		SdkCore sdkCore = SdkCore.getInstance();
		SharedPreferences preferences = PreferencesProvider.getPreferences(sdkCore.getContext());
		String registerToken = event.token;
		if (preferences.getString("GCM.ID", "").equals(registerToken)) {
			// commit() writes synchronously, so the flag is on disk before the handler returns.
			preferences.edit().putBoolean("GCM.registered", true).commit();
		}
	}
}
