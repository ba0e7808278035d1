/*
 * Holds one session's id, whether it is new or resumed, its start time in epoch milliseconds, and
 * the advertising id with its limit-ad-tracking flag.
 */
package com.quaderia.sdk.internal;

public final class Session {
	public String sessionId;
	long startTime;
	boolean newSession;
	String advertisingId;
	boolean limitAdTracking;

	public Session(String sessionId, boolean newSession) {
		this.sessionId = sessionId;
		this.newSession = newSession;
		// The start time is set at construction. SessionManager refreshes it when it extends a
		// session.
		startTime = System.currentTimeMillis();
	}

	public final void setAdvertisingId(String id, boolean limitAdTracking) {
		advertisingId = id;
		this.limitAdTracking = limitAdTracking;
	}
}
