/*
 * Unchecked error thrown by AnalyticsAgent.getInstance when initialize hasn't run.
 */
package com.quaderia.sdk.internal.analytics;

final class NotInitializedException extends RuntimeException {

	public NotInitializedException(String msg) {
		super(msg);
	}
}
