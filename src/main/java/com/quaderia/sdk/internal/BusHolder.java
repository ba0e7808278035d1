package com.quaderia.sdk.internal;

import com.quaderia.sdk.dependencies.c.a.b;
import com.quaderia.sdk.dependencies.c.a.l;

public final class BusHolder {
	/**
	 * One bus for the whole process. Every class that registers or posts through getBus shares it.
	 */
	static b bus = new b(l.a, "Xplode bus");

	public static b getBus() {
		return bus;
	}
}
