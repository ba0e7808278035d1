/*
 * Holds one shared Otto event bus that accepts calls from any thread.
 */
package com.quaderia.sdk.internal;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class BusHolder {
	static Bus bus = new Bus(ThreadEnforcer.ANY, "Xplode bus");

	public static Bus getBus() {
		return bus;
	}
}
