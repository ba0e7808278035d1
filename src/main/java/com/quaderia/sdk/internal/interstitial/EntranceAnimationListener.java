/*
 * Runs the entrance slide-up of the interstitial root just before its first frame is drawn. The
 * listener removes itself first, so the animation starts only once, and it hands the end of the
 * animation to EntranceAnimatorListener.
 */
package com.quaderia.sdk.internal.interstitial;

import android.view.View;
import android.view.ViewTreeObserver;

import android.support.v4.view.ViewCompat;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

final class EntranceAnimationListener implements ViewTreeObserver.OnPreDrawListener {

	final InterstitialController controller;

	EntranceAnimationListener(InterstitialController controller) {
		this.controller = controller;
	}

	public boolean onPreDraw() { 
        controller.views.root.getViewTreeObserver().removeOnPreDrawListener(this);
        // The start offset is twice the root's measured height, so a root 800 px tall starts at
        // 1600 px and is fully off screen.
        ViewHelper.setTranslationY(controller.views.root, controller.views.root.getHeight() << 1);
        ViewCompat.setLayerType(controller.views.root, View.LAYER_TYPE_HARDWARE, null);
        ViewPropertyAnimator.animate(controller.views.root).setDuration(250)
                .setInterpolator(new android.view.animation.DecelerateInterpolator())
                .translationY(0)
                .setListener(new EntranceAnimatorListener(this));
		// Returning true lets the current frame draw at the offset position.
		return true;
	}

}
