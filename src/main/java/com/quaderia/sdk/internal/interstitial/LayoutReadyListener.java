/*
 * Finishes the interstitial setup once the pager has been laid out. It builds the optional blurred
 * collage, sized from the pager width and header height, and installs ImagePagerAdapter and the
 * page indicator. It also attaches the page-change listener, which scrolls the collage with the
 * pager and keeps auto-slide timing in step with user swipes.
 */
package com.quaderia.sdk.internal.interstitial;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import android.support.v4.view.ViewPager;

import com.nineoldandroids.view.ViewHelper;
import com.quaderia.sdk.internal.utils.UiUtils;

final class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final InterstitialController controller;

	LayoutReadyListener(InterstitialController controller) {
		this.controller = controller;
	}

	public void onGlobalLayout() {
		// Removed first, so this setup runs only for the first layout pass.
		UiUtils.removeLayoutListener(controller.views.pager, this);
		// An adapter that is already present is kept, so pages and collage are not rebuilt; the
		// page-change listener below is still attached.
		if (controller.views.pager.getAdapter() == null) {
            ImageCollage collage = null;
            int orientation =
                    controller.activity.getResources().getConfiguration().orientation;
			final int count =
                    controller.promotion.getScreenshots(orientation).size();
			// A collage is built only on Ice Cream Sandwich or later, and only for one to five
			// screenshots. Zero screenshots would make ImageCollage create a zero-width bitmap.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) &&
					(count > 0) && (count <= 5)) {
				collage = new ImageCollage(
								controller.activity,
								count,
                        controller.views.pager.getWidth(),
                        controller.views.header.getHeight()
                );

				// The collage view is as wide as all pages together, so that it can be shifted
				// page by page.
				controller.views.collageView
                        .setLayoutParams(
								new FrameLayout.LayoutParams(
                                        count * controller.views.pager.getWidth(),
                                        FrameLayout.LayoutParams.MATCH_PARENT
                                )
                );
                controller.views.collageView.invalidate();

				collage.listener = new CollageReadyListener(controller);
			}

			controller.collage = collage;
			controller.views.pager.setAdapter(
                    new ImagePagerAdapter(
                            controller.activity,
                            controller.views.pager.getWidth(),
                            controller.views.pager.getHeight(),
							controller.collage,
							controller.promotion.getScreenshots(orientation)));
            controller.views.pageIndicator
                    .setViewPager(controller.views.pager);
		}
			controller.views.pageIndicator.setOnPageChangeListener(
					new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageScrolled(
								int position,
								float positionOffset,
								int positionOffsetPixels) {
							if (controller.collage != null) {
								// Moves the collage in step with the pager. For example, at
								// position 1 with a 120 px offset on a 720 px pager, the collage
								// is shifted to -840 px.
								ViewHelper.setTranslationX(
										controller.views.collageView,
										-((position * controller.views.pager.getWidth()) + positionOffsetPixels));
							}
						}

						@Override
						public void onPageSelected(int position) {
							if (controller.autoSlideHandler != null) {
								// A user swipe cancels the pending slide and waits twice the
								// interval, for example 6000 ms for a 3000 ms interval.
								if (!controller.programmaticScroll) {
									// User-initiated
									controller.autoSlideHandler
											.removeCallbacksAndMessages(null);
									controller.autoSlideHandler.postDelayed(
											controller.autoSlideTask,
											(controller.slideInterval << 1));
								}
							}
							// Cleared after every selection, so only the change that directly
							// follows an automatic slide counts as programmatic.
							controller.programmaticScroll = false;
						}

						@Override
						public void onPageScrollStateChanged(int state) {
							controller.scrollState = state;
						}

					});
	}

}
