/*
 * Connects ImageCollage to the interstitial screen: each time the collage is redrawn, its blurred
 * bitmap is wrapped in a BitmapDrawable and set as the background of the controller's collage
 * view.
 */
package com.quaderia.sdk.internal.interstitial;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.quaderia.sdk.internal.utils.UiUtils;

final class CollageReadyListener implements ImageCollage.OnCollageReadyListener {

	final InterstitialController controller;

	CollageReadyListener(InterstitialController controller) {
		this.controller = controller;
	}

	@Override
	public void onReady(Bitmap collage) {
        UiUtils.setBackgroundCompat(
                                controller.views.collageView,
                                new BitmapDrawable(controller.activity.getResources(), collage));
	}

}
