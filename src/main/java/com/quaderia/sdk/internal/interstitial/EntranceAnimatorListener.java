/*
 * Finishes the entrance animation: when the slide-up ends, it posts a Tracker.ActionName event
 * with the breakpoint name on the shared bus. It then drops the hardware layer that
 * EntranceAnimationListener set on the root.
 */
package com.quaderia.sdk.internal.interstitial;

import android.view.View;

import android.support.v4.view.ViewCompat;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.requests.Tracker;

final class EntranceAnimatorListener extends AnimatorListenerAdapter {

	final EntranceAnimationListener entranceListener;

	EntranceAnimatorListener(EntranceAnimationListener entranceListener) {
		this.entranceListener = entranceListener;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);
		BusHolder.getBus().post(
				new Tracker.ActionName(entranceListener.controller.activity.getBreakpoint().name));
		// The hardware layer is needed only while the animation runs.
		ViewCompat.setLayerType(
                entranceListener.controller.views.root,
                View.LAYER_TYPE_NONE,
                null);
	}

}
