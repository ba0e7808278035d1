/*
 * Keeps the current session and decides on each getSession call whether to extend it or replace
 * it. A replacement either resumes the id stored in shared preferences or creates a new one. For a
 * new session, an unknown idid or a changed advertising id, it sends an AppStartTask through
 * RequestQueue. The task carries the advertising id, optional device identifiers and a root flag,
 * and the returned idid is stored. getSession and startSession are synchronized on this manager,
 * so session changes happen one at a time.
 */
package com.quaderia.sdk.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.quaderia.sdk.internal.network.RequestQueue;
import com.quaderia.sdk.internal.network.tasks.AppStartTask;
import com.quaderia.sdk.internal.utils.Digest;
import com.quaderia.sdk.internal.utils.DateUtils;
import com.quaderia.sdk.internal.utils.DeviceInfo;
import com.quaderia.sdk.internal.utils.RootDetector;
import com.quaderia.sdk.internal.utils.SdkDataProvider;
import com.quaderia.sdk.internal.utils.google.AdvertisingIdHelper;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Random;

public final class SessionManager {
	private final static String LAST_SESSION_ID_PREF = "lsid";
	private final static String LAST_SESSION_START_TIME_PREF = "lsts";
	/**
	 * Two minutes, in milliseconds (1000*60*2 = 120000).
	 */
	private final static long MAX_IDLE_SESSION_TIME = 1000*60*2;

	/**
	 * When true and a session exists, getSession never replaces it, even after the idle limit; it
	 * only refreshes its start time. A null session still starts a new one.
	 */
	public boolean forceNewSession = false;

	private Session session;
	private static final Random random = new Random();

	/**
	 * Returns the current session, or null when the app-start request gave no result.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public final synchronized Session getSession() {
		long now = System.currentTimeMillis();
		boolean startSessionSuccess = true;
		// Reads as "no session, or (expired and not forced)". Example: a session started at t=0
		// and checked at t=100000 is extended. Checked at t=130000, 0+120000 < 130000 holds, so a
		// new one is started.
		if (session == null || session.startTime + MAX_IDLE_SESSION_TIME < now && !forceNewSession) {
			session = startSession();
			String advertisingId = AdvertisingIdHelper.getAdvertisingId(SdkCore.appContext);
			boolean limitAdTracking = AdvertisingIdHelper.isLimitAdTrackingEnabled(SdkCore.appContext);
			// Both sentinel strings store a null id with limit tracking false, so nothing is
			// persisted below for them.
			if (!advertisingId.equals("ADVERTISING_ID_IO_ERROR") && !advertisingId.equals("ADVERTISING_ID_NOT_AVAILABLE")) {
				session.setAdvertisingId(advertisingId, limitAdTracking);
			} else {
				session.setAdvertisingId(null, false);
			}

			String idfa = session.advertisingId;
			String preferencesIdfa = PreferencesProvider.getPreferences(SdkCore.appContext).getString("idfa", null);
			// True only for a non-empty current id that differs from the stored one or has no
			// stored value. A null current id never counts as a change and leaves the stored id
			// untouched.
			boolean idfaChanged = !TextUtils.isEmpty(idfa) && (TextUtils.isEmpty(preferencesIdfa) || !idfa.equals(preferencesIdfa));

			if (idfaChanged) {
				SharedPreferences.Editor editor = PreferencesProvider.getPreferences(SdkCore.appContext).edit();
				editor.putString("idfa", session.advertisingId);
				editor.apply();
			}

			// A resumed session with a known idid and an unchanged id sends no app-start request.
			// The app start is marked completed in the request queue instead.
			if (!session.newSession && SdkDataProvider.getInstance().getIdid() != null && !idfaChanged) {
				RequestQueue.getInstance().markAppStartCompleted();
			} else {
				String macAddress = null;
				String androidId = null;
				Date today = new Date(System.currentTimeMillis());
				Date windowEnd = DateUtils.createDate(7, 1);
				Date windowStart = DateUtils.createDate(0, 31);
				// Device identifiers are only collected without an advertising id or inside the date window.
				if (!AdvertisingIdHelper.isAvailable(SdkCore.appContext) || today.after(windowStart) && today.before(windowEnd)) {
					DeviceInfo deviceInfo = DeviceInfo.getInstance();
					Context context = SdkCore.appContext;
					// The MAC lookup runs once per DeviceInfo instance. An empty string marks
					// "looked up but unavailable", so a missing permission or Wi-Fi service does
					// not cause repeated attempts.
					if (deviceInfo.macAddress == null) {
						if (context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
							WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
							if (wifiManager != null) {
								WifiInfo connectionInfo = wifiManager.getConnectionInfo();
								if (connectionInfo != null) {
									deviceInfo.macAddress = connectionInfo.getMacAddress();
								} else {
									deviceInfo.macAddress = "";
								}
							} else {
								deviceInfo.macAddress = "";
							}
						} else {
							deviceInfo.macAddress = "";
						}
					}
					// Blank or empty MAC values are sent as null.
					macAddress = deviceInfo.macAddress != null && deviceInfo.macAddress.trim().length() != 0 ? deviceInfo.macAddress : null;

					// The hash of the Android id joined with the build serial is computed once and
					// kept on DeviceInfo.
					if (deviceInfo.androidId == null) {
						deviceInfo.androidId = Digest.hash(Settings.Secure.getString(context.getContentResolver(),
								"android_id") + Build.SERIAL);
					}
					androidId = deviceInfo.androidId;
				}

				// The root flag is cached after the first check. A test-keys build tag or
				// RootDetector.isRooted decides it directly. Otherwise any non-null output from
				// the su-binary shell check counts as rooted.
				DeviceInfo deviceInfo = DeviceInfo.getInstance();
				if (deviceInfo.rooted == null) {
					String tags = Build.TAGS;
					boolean rooted;
					if (tags != null && tags.contains("test-keys") || RootDetector.isRooted()) {
						rooted = true;
					} else {
						rooted = RootDetector.ShellExecutor.runCommand(RootDetector.ShellExecutor.ShellCommand.check_su_binary) != null;
					}
					deviceInfo.rooted = rooted;
				}

				// androidId and macAddress stay null unless the collection branch above ran.
				AppStartTask task = new AppStartTask(session.advertisingId, session.limitAdTracking, androidId, macAddress, session.sessionId, deviceInfo.rooted);
				RequestQueue.getInstance().enqueue(task);
				Object result = task.awaitResult();

				// A non-null result is taken as the idid. It is written to preferences only when
				// non-blank and different from the current one, but the in-memory value is always
				// replaced.
				if (result != null) {
					String idid = (String) result;
					if (idid.trim().length() > 0 && !idid.equals(SdkDataProvider.getInstance().getIdid())) {
						SharedPreferences.Editor prefs = PreferencesProvider.getPreferences(SdkCore.appContext).edit();
						prefs.putString("idid", idid);
						prefs.apply();
					}
					SdkDataProvider.getInstance().idid = idid;
				} else {
					// The session field keeps the new session even though this call returns null.
					startSessionSuccess = false;
				}
			}
		} else {
			// Extending a session moves its start time to now and persists it, so the idle window
			// counts from the latest call.
			session.startTime = System.currentTimeMillis();
			PreferencesProvider.getPreferences(SdkCore.appContext).edit().putLong(LAST_SESSION_START_TIME_PREF, session.startTime).apply();
		}

		return !startSessionSuccess ? null : session;
	}

	/**
	 * Returns the current session, or null before one exists, without starting or extending it.
	 * Not synchronized: the app-start request reads it while getSession holds the lock.
	 */
	public final Session getCurrentSession() {
		return session;
	}

	/**
	 * Resumes the stored session id when the last start time is within two minutes of now, in
	 * either direction because of Math.abs. Example: a stored start 90000 ms ago resumes the old
	 * id as not new, while 150000 ms ago creates a new id. The persisted start time is set to now
	 * either way.
	 */
	private synchronized Session startSession() {
		session = null;
		SharedPreferences prefs = PreferencesProvider.getPreferences(SdkCore.appContext);
		long lstStartTime = prefs.getLong(LAST_SESSION_START_TIME_PREF, 0);
		String lstSessionId = prefs.getString(LAST_SESSION_ID_PREF, null);
		long now = System.currentTimeMillis();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(LAST_SESSION_START_TIME_PREF, now);
		if (lstSessionId != null && lstStartTime != 0 && Math.abs(now - lstStartTime) <= MAX_IDLE_SESSION_TIME) {
			session = new Session(lstSessionId, false);
		} else {
			String.format("Previous session time %d expired, starting new session...", lstStartTime);
			String sessionId = generateSessionId();
			session = new Session(sessionId, true);
			// Only new ids are written. A resumed session keeps the stored id.
			editor.putString(LAST_SESSION_ID_PREF, session.sessionId);
		}
		// commit writes synchronously, so the stored id and time are saved before the session is
		// returned.
		editor.commit();
		return session;
	}

	/**
	 * Fills a 16-byte buffer. Bytes 0-7 are the first 8 bytes of the MD5 of the current time, and
	 * bytes 8-15 are random. The whole buffer is then passed to Digest.hash.
	 */
	private static String generateSessionId() {
		ByteBuffer buf = ByteBuffer.allocate(16);

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			buf.putLong(System.currentTimeMillis());
			digest.update(buf.array(), 0, 8);
			// Rewinding lets the digest bytes overwrite the raw time in the first 8 positions.
			buf.rewind();
			buf.put(digest.digest(), 0, 8);
		} catch (NoSuchAlgorithmException e) {
			// getInstance fails before anything is written, so this fallback fills the first 8
			// bytes with random data instead.
			buf.put(randomBytes());
		}

		buf.put(randomBytes());
		return Digest.hash(buf.array());
	}

	/**
	 * Eight bytes drawn from the shared Random instance.
	 */
	private static byte[] randomBytes() {
		byte[] buf = new byte[8];
		random.nextBytes(buf);
		return buf;
	}

}
