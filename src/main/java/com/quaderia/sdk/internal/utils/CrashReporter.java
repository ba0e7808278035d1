/*
 * Uncaught-exception handler that renders the stack trace to text and sends it as an analytics
 * event when it mentions the SDK package. It then hands the crash to defaultHandler.
 * defaultHandler must be set before crashHandler is installed on a thread, since the handler calls
 * it at its end.
 */
package com.quaderia.sdk.internal.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import com.quaderia.sdk.internal.analytics.AnalyticsEvents;

public final class CrashReporter
{
	public Thread.UncaughtExceptionHandler	crashHandler	= new Thread.UncaughtExceptionHandler()
													{
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			PrintWriter p = new PrintWriter(b);
			e.printStackTrace(p);
			p.flush();
			// If writing the trace failed, or later if UTF-8 decoding fails, the handler returns
			// early without forwarding to defaultHandler.
			if (p.checkError()) {
				p.close();
				return;
			}
			String stacktrace;
			try {
				stacktrace = new String(b.toByteArray(), "UTF-8");
			} catch (UnsupportedEncodingException impossible) {
				p.close();
				return;
			}
			p.close();
			// only crashes involving the SDK are reported
			if (stacktrace.contains("com.quaderia.sdk")) {
				HashMap props = new HashMap();
				props.put("stacktrace", stacktrace);
				AnalyticsEvents.trackEvent("__/error/crash", props);
				new StringBuilder("Exception in XplodeSDK: ").append(e.toString());
			}
			defaultHandler.uncaughtException(t, e);
		}
	};

	public Thread.UncaughtExceptionHandler	defaultHandler;
}
