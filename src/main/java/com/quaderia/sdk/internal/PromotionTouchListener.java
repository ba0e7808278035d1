/*
 * Turns taps on a promotion dock into a promotion display. A press records its coordinates, and a
 * release close enough to them looks up the dock's breakpoint and shows it on the shared task
 * executor.
 */
package com.quaderia.sdk.internal;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.quaderia.sdk.internal.promo.PromotionLoader;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.utils.UiUtils;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;

final class PromotionTouchListener implements View.OnTouchListener {
	final DockAttachTask owner;
	final int touchSlop;
	final String breakpointName;
	private float downX;
	private float downY;



	PromotionTouchListener(DockAttachTask dockAttachTask, int touchSlop, String breakpointName) {
		this.owner = dockAttachTask;
		this.touchSlop = touchSlop;
		this.breakpointName = breakpointName;
	}


	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.downX = event.getX();
				this.downY = event.getY();
			break;

			case MotionEvent.ACTION_UP:
				float upX = event.getX();
				float upY = event.getY();

				// Only a release within the touch slop of the recorded press counts as a tap, so a
				// drag beyond it shows nothing.
				if (UiUtils.isWithinSlop(this.downX, upX, this.downY, upY, this.touchSlop)) {
					// Values are copied into finals so the background runnable can capture them.
					final PromotionLoader loaderRef = SdkCore.promotionManager;
					final Activity activityRef = this.owner.activity;
					final String breakpoint = this.breakpointName;
					TaskExecutor.getInstance().execute(new Runnable() {
						public final void run() {
							Breakpoint container;
							container = PromotionLoader.findDockBreakpoint(activityRef, breakpoint, null);
							// Without a matching breakpoint the tap is ignored.
							if (container != null) {
								loaderRef.showPromotion(activityRef, container, true);
							}
						}
					});
				}
		}
		// Every action returns true, so the view consumes all touches, including the press it
		// needs in order to receive the later release.
		return true;
	}
}
