package com.quaderia.sdk.internal.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Convenience class for tagging events and session boundaries.
 */
public final class AnalyticsEvents {

	/**
	 * Generates an internal session start event. The activity name is recorded when the
	 * context is an Activity.
	 *
	 * @param context A context for the event, such as an Activity or Service.
	 */
	public static void startSession(Context context) {
		// Only an Activity context adds an "activity" entry. A Service or any other context yields
		// an empty parameter map.
		Map<String, String> params = new HashMap<String, String>();
		if (context instanceof Activity) {
			params.put("activity", ((Activity) context).getLocalClassName());
		}

		// Track event
		trackEvent("__/session/start", params);

		// Session has started; cancel pending batch uploads
		AnalyticsAgent.getInstance().cancelScheduledUploads();
	}

	/**
	 * Generates an internal session end event. The activity name is recorded when the
	 * context is an Activity.
	 *
	 * @param context A context for the event, such as an Activity or Service.
	 */
	public static void endSession(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		if (context instanceof Activity) {
			params.put("activity", ((Activity) context).getLocalClassName());
		}

		// Track event
		trackEvent("__/session/end", params);

		// Schedule the batch upload after the session timeout
		AnalyticsAgent.getInstance().scheduleUpload();
	}

	/**
	 * Generates a message event.
	 *
	 * @param name    Name for the message. Identifies the event type.
	 * @param type    Type of message (i.e. impression)
	 * @param code    Response code
	 * @param message Message itself
	 */
	public static void trackMessage(String name, String type, String code, String message) {
		// Null arguments are stored as null values, which HashMap accepts.
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", type);
		data.put("response_code", code);
		data.put("message", message);

		trackEvent(name, data);
	}

	/**
	 * Generates an exception event.
	 *
	 * @param name      Name for the message. Identifies the event type.
	 * @param message   Type of the exception event
	 * @param exception The exception whose name and message are recorded
	 */
	public static void trackException(String name, String message, Exception exception) {
		// The exception must be non-null. Its getMessage() may be null and is then stored as null.
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", message);
		data.put("exception_name", exception.getClass().getSimpleName());
		data.put("exception_message", exception.getMessage());

		trackEvent(name, data);
	}

	/**
	 * Records an event. Names that don't carry the internal "__/" prefix get it prepended.
	 *
	 * @param name       Name for the event. Identifies the event type.
	 * @param parameters Parameters to associate with the event.
	 */
	public static void trackEvent(String name, Map parameters) {
		AnalyticsAgent agent = AnalyticsAgent.getInstance();
		// A valid name is "__/", then a letter or digit, then letters, digits, '/', '_', '-' or
		// ':'. For example, "click" becomes "__/click", but "my event" becomes "__/my event" and
		// is rejected.
		if (!name.matches("^__\\/[a-zA-Z0-9]+[\\/_\\-a-zA-Z0-9\\:]*$")) {
			name = "__/" + name;
		}
		// A name that fails both patterns is logged and dropped, never queued.
		if (!name.matches("^__\\/[a-zA-Z0-9]+[\\/_\\-a-zA-Z0-9\\:]*$")
				&& !name.matches(("^[a-zA-Z0-9]+[\\/_\\-a-zA-Z0-9\\:]*$"))) {
			Log.e("Xplode.Analytics", "Invalid event name: " + name);
		} else {
			// The timestamp is taken here, at call time, in epoch milliseconds.
			agent.trackEvent(System.currentTimeMillis(), name, parameters);
		}
	}
}
