/*
 * A Runnable that carries a context and an event name from its constructor into run. run
 * initializes the analytics agent first and then tracks the event, passing null as the second
 * argument; the agent must be initialized before the event is tracked.
 */
package com.quaderia.sdk.internal.utils.tasks;

import android.content.Context;

import com.quaderia.sdk.internal.analytics.AnalyticsAgent;
import com.quaderia.sdk.internal.analytics.AnalyticsEvents;

/**
 * Runs as a TaskExecutor task. Reports the event named by the app-start reply's "signature" to
 * analytics; the context only makes sure the analytics agent exists.
 */
public final class ReportTask implements Runnable {

	private Context context;
	private String event;

	public ReportTask(Context context, String event) {
		this.context = context;
		this.event = event;
	}

	@Override
	public final void run() {
		AnalyticsAgent.initialize(this.context);
		AnalyticsEvents.trackEvent(this.event, null);
	}
}
