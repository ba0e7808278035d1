/*
 * Looks up Play services classes by name at run time and calls them through Method objects. Every
 * public method catches lookup and call failures and turns them into marker strings, false, null
 * or IOException. Callers therefore never see reflection errors.
 */
package com.quaderia.sdk.internal.utils.google;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches the Google Play services advertising id and GCM APIs by reflection, so the SDK
 * compiles and runs without Play services on the class path.
 */
public final class AdvertisingIdHelper {

	/**
	 * Fully qualified names given to Class.forName; when a class is missing, the lookup throws and
	 * the public methods take their fallback path.
	 */
	private static final String ADVERTISING_ID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
	private static final String GOOGLE_CLOUD_MESSAGING = "com.google.android.gms.gcm.GoogleCloudMessaging";

	/**
	 * Returned in place of an id, so callers must compare against these markers before treating
	 * the value as an identifier.
	 */
	public static final String ADVERTISING_ID_NOT_AVAILABLE = "ADVERTISING_ID_NOT_AVAILABLE";
	public static final String ADVERTISING_ID_IO_ERROR = "ADVERTISING_ID_IO_ERROR";

	private AdvertisingIdHelper() {
	}

	/**
	 * Returns the advertising id, or one of the two marker strings when there is none. Blocks,
	 * so it must not run on the main thread.
	 */
	public static String getAdvertisingId(Context context) {
		try {
			Object info = getAdvertisingIdInfo(context);
			if (info == null) {
				return ADVERTISING_ID_NOT_AVAILABLE;
			}
			// getId is looked up on the runtime class of the returned info object.
			Object id = info.getClass().getMethod("getId").invoke(info);
			return id != null ? id.toString() : ADVERTISING_ID_NOT_AVAILABLE;
		} catch (InvocationTargetException e) {
			// An IOException thrown inside Play services arrives wrapped by reflection; it is
			// unwrapped to tell an I/O failure apart from every other error.
			return e.getCause() instanceof IOException ? ADVERTISING_ID_IO_ERROR : ADVERTISING_ID_NOT_AVAILABLE;
		} catch (Exception e) {
			return ADVERTISING_ID_NOT_AVAILABLE;
		}
	}

	/**
	 * Whether the user opted out of interest-based ads; false when the id cannot be read.
	 */
	public static boolean isLimitAdTrackingEnabled(Context context) {
		try {
			Object info = getAdvertisingIdInfo(context);
			if (info == null) {
				return false;
			}
			Object limited = info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
			// Boolean.TRUE.equals treats a null or non-Boolean result as false.
			return Boolean.TRUE.equals(limited);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Whether the advertising id API of Play services is present.
	 */
	public static boolean isAvailable(Context context) {
		try {
			// Only checks that the method exists without calling it, so this check does not block.
			Class.forName(ADVERTISING_ID_CLIENT).getMethod("getAdvertisingIdInfo", Context.class);
			return true;
		} catch (Exception e) {
			return false;
		} catch (LinkageError e) {
			return false;
		}
	}

	/**
	 * Whether the Play services messaging API (GCM) is present and gives an instance.
	 */
	public static boolean isPlayServicesAvailable(Context context) {
		try {
			// Unlike isAvailable, this calls getInstance, so a class that is present but cannot
			// produce an instance reports false.
			return getCloudMessaging(context) != null;
		} catch (Exception e) {
			return false;
		} catch (LinkageError e) {
			return false;
		}
	}

	/**
	 * Registers the device with GCM for the given sender (project number) and returns the
	 * registration id. Blocks.
	 */
	public static String register(Context context, String projectId) throws IOException {
		try {
			// A null instance makes getClass throw NullPointerException, which the final catch
			// turns into IOException.
			Object gcm = getCloudMessaging(context);
			Method register = gcm.getClass().getMethod("register", String[].class);
			// The String[] is wrapped in an Object[] so that invoke passes it as the one varargs
			// parameter instead of spreading its elements as separate arguments.
			return (String) register.invoke(gcm, new Object[] {new String[] {projectId}});
		} catch (InvocationTargetException e) {
			// Unwrapped so callers see the real failure: IOException and runtime exceptions are
			// rethrown unchanged, and anything else becomes an IOException carrying its text.
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new IOException(String.valueOf(cause));
		} catch (Exception e) {
			// Lookup failures such as a missing class or method are all reported as IOException,
			// the one checked type callers already handle.
			throw new IOException("Google Cloud Messaging is not available: " + e);
		}
	}

	/**
	 * Returns the GCM message type of a received intent ("gcm" for a plain message), or null
	 * when GCM is not available.
	 */
	public static String getMessageType(Context context, Intent intent) {
		try {
			Object gcm = getCloudMessaging(context);
			// Any failure, including a missing class, yields null, so a null result does not tell
			// an unavailable API from a failed call.
			return (String) gcm.getClass().getMethod("getMessageType", Intent.class).invoke(gcm, intent);
		} catch (Exception e) {
			return null;
		}
	}

	private static Object getAdvertisingIdInfo(Context context) throws Exception {
		Method method = Class.forName(ADVERTISING_ID_CLIENT).getMethod("getAdvertisingIdInfo", Context.class);
		// Invoked as a static method with a null receiver; exceptions thrown inside arrive wrapped
		// in InvocationTargetException.
		return method.invoke(null, context);
	}

	private static Object getCloudMessaging(Context context) throws Exception {
		Method method = Class.forName(GOOGLE_CLOUD_MESSAGING).getMethod("getInstance", Context.class);
		return method.invoke(null, context);
	}
}
