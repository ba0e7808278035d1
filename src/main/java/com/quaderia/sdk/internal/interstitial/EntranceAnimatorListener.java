package com.quaderia.sdk.internal.interstitial;

import android.view.View;

import com.quaderia.sdk.dependencies.v4.view.m;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.requests.Tracker;

/**
 * Listener attached to the entrance animation. It posts Tracker.ActionName with the breakpoint
 * name and gives the root LAYER_TYPE_NONE again. This pairs with the LAYER_TYPE_HARDWARE call in
 * EntranceAnimationListener.
 */
final class EntranceAnimatorListener extends com.quaderia.sdk.dependencies.b.a.b {

	final EntranceAnimationListener entranceListener;

	EntranceAnimatorListener(EntranceAnimationListener entranceListener) {
		this.entranceListener = entranceListener;
	}

	@Override
	public void b(com.quaderia.sdk.dependencies.b.a.a animation) {
		super.b(animation);
		BusHolder.getBus().b(
				new Tracker.ActionName(entranceListener.controller.activity.getBreakpoint().name));
		m.a(
                entranceListener.controller.views.root,
                View.LAYER_TYPE_NONE,
                null);
	}

}
