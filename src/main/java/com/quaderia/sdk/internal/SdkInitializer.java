/*
 * Runs SDK start-up once as a Runnable. It first checks that Play Services and the INTERNET
 * permission are present. If they are, it extracts the native library and asks the SessionManager
 * for a session. Each outcome ends as an event on the shared bus: initialization failed, session
 * started, or session failed.
 */
package com.quaderia.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quaderia.sdk.SDKNotInitializedException;
import com.quaderia.sdk.internal.requests.SessionEvents;
import com.quaderia.sdk.internal.utils.NativeUtilities;

public final class SdkInitializer implements Runnable {
	private SessionManager sessionManager;
	private final Context context;

	/**
	 * Stores the application context rather than the one passed in, so the kept reference is not
	 * tied to a shorter-lived component.
	 */
	public SdkInitializer(Context context, SessionManager sessionManager) {
		this.context = context.getApplicationContext();
		this.sessionManager = sessionManager;
		BusHolder.getBus().register(this);
	}

	/**
	 * The checks run in a fixed order, so when both are missing only the Play Services failure is
	 * reported. Library extraction and the session request happen only after both checks pass.
	 */
	public final void run() {
		try {
			if (!hasPlayServices()) {
				throw new SDKNotInitializedException("Application does not have Google Play Services 4.0.30 or newer integrated. You MUST integrate Google Play Services 4.0.30 or newer for Xplode SDK to work correctly!");
			} else if (this.context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
				throw new SDKNotInitializedException("Application does not have android.permission.INTERNET permission. You must add <uses-permission android:name=\"android.permission.INTERNET\" /> to your AndroidManifest.xml!");
			}
		} catch (SDKNotInitializedException e) {
			// A failed check posts an SdkInitializationFailedEvent and ends the start here.
			BusHolder.getBus().post(new SessionEvents.SdkInitializationFailedEvent());
			return;
		}

		NativeUtilities.extractLibrary(context);

		// getSession may send an app-start request and wait for its result before returning.
		Session session = sessionManager.getSession();
		// A null session means the app-start request gave no result, so a SessionFailedEvent is posted
		// instead.
		if (session != null) {
			BusHolder.getBus().post(new SessionEvents.StartEvent(session));
		} else {
			BusHolder.getBus().post(new SessionEvents.SessionFailedEvent());
		}
	}

	/**
	 * Probes by reflection for the advertising-id client class and its
	 * getAdvertisingIdInfo(Context) method. Either one missing returns false.
	 */
	private static boolean hasPlayServices() {
		try {
			Class clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			clazz.getMethod("getAdvertisingIdInfo", new Class[] {Context.class});
		} catch (ClassNotFoundException e) {
			return false;
		} catch (NoSuchMethodException e) {
			return false;
		}
		return true;
	}
}
