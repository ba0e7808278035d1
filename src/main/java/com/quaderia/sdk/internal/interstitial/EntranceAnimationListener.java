package com.quaderia.sdk.internal.interstitial;

import android.view.View;
import android.view.ViewTreeObserver;

import com.quaderia.sdk.dependencies.b.c.a_2;
import com.quaderia.sdk.dependencies.v4.view.m;

/**
 * One-shot listener that starts the entrance animation just before the first draw.
 */
final class EntranceAnimationListener implements ViewTreeObserver.OnPreDrawListener {

	final InterstitialController controller;

	EntranceAnimationListener(InterstitialController controller) {
		this.controller = controller;
	}

	public boolean onPreDraw() { 
        // Removed first so that later pre-draw passes do not restart the animation.
        controller.views.root.getViewTreeObserver().removeOnPreDrawListener(this);
        // The argument is twice the root height, for example 1600 for an 800 px root.
        a_2.f(controller.views.root, controller.views.root.getHeight() << 1);
        m.a(controller.views.root, View.LAYER_TYPE_HARDWARE, null);
        com.quaderia.sdk.dependencies.b.c.b.a(controller.views.root).a(250)
                .a(new android.view.animation.DecelerateInterpolator())
                .b(0)
                .a(new EntranceAnimatorListener(this));
		// Returning true lets the current frame draw.
		return true;
	}

}
