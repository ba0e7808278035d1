/*
 * Attaches a promotion dock to an activity. It replaces whatever dock the dock manager holds under
 * the activity's key with a new PromotionDock wired to a PromotionTouchListener. It then hands
 * loading of the breakpoint's content to the shared task executor. The listener gets this task as
 * its owner, which lets a tap reach the same activity.
 */
package com.quaderia.sdk.internal;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.quaderia.sdk.internal.promo.DockLoadRunnable;
import com.quaderia.sdk.internal.promo.dock.DockManager;
import com.quaderia.sdk.internal.promo.dock.PromotionDock;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;

public final class DockAttachTask implements Runnable {
	final String breakpointName;
	final Activity activity;
	final boolean atTop;
	final int position;
	final SdkCore core;


	public DockAttachTask(SdkCore core, String name, Activity activity, boolean atTop, int position) {
		this.core = core;
		this.breakpointName = name;
		this.activity = activity;
		this.atTop = atTop;
		this.position = position;
	}


	public final void run() {
		// A null or empty name falls back to _default, and the listener, the dock and the loader
		// all receive this normalized name.
		String validBreakpointName = TextUtils.isEmpty(this.breakpointName) ? "_default" : this.breakpointName;

		PromotionDock existing = (PromotionDock) SdkCore.dockManager.docks.get(DockManager.buildDockKey(this.activity));
		// an existing dock for another breakpoint is removed first
		boolean shouldRebuildLayout = existing != null && existing.breakpoint != null
				&& !existing.breakpoint.name.equals(this.breakpointName);

		if (shouldRebuildLayout) {
			SdkCore.dockManager.removeDock(DockManager.buildDockKey(this.activity));
		}
		// The system's scaled touch slop, in pixels, is how far a release may land from its press
		// and still count as a tap.
		int slopDistance = ViewConfiguration.get(this.activity).getScaledTouchSlop();

		PromotionTouchListener touchListener = new PromotionTouchListener(this, slopDistance, validBreakpointName);
		String dockKey = DockManager.buildDockKey(this.activity);
		// Any dock under this key is removed before the new one is stored, so the map keeps one
		// dock per activity key.
		SdkCore.dockManager.removeDock(dockKey);
		PromotionDock dock = new PromotionDock(this.activity.getApplicationContext(), this.atTop, touchListener,
				validBreakpointName, this.position);
		SdkCore.dockManager.docks.put(dockKey, dock);

		// Loading runs off the calling thread, after the dock is already in the map.
		TaskExecutor.getInstance().execute(new DockLoadRunnable(SdkCore.promotionManager, validBreakpointName, this.activity));
	}
}
