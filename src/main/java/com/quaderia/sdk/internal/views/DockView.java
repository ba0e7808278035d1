/*
 * A zero-size view whose only job is a cleanup hook. The constructor records the dock key it was
 * given and the key DockManager builds for the activity. onDetachedFromWindow uses both: it marks
 * the dock key as not pending, then dismisses the dock by the activity key.
 */
package com.quaderia.sdk.internal.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.promo.dock.DockManager;

/**
 * Empty view put into an activity's content next to its dock. It only watches the activity's
 * view tree: once it is detached (the activity goes away), the dock's pending flag for its key
 * is set to false and that activity's dock is dismissed.
 */
public class DockView extends View {

    private final String dockKey;
    private final String activityKey;

    public DockView(Context context, Activity activity, String dockKey) {
        super(context);
        this.dockKey = dockKey;
        // Built once here, so dismissal uses the same key without keeping a reference to the
        // activity.
        this.activityKey = DockManager.buildDockKey(activity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes no room and draws nothing.
        setMeasuredDimension(0, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SdkCore.getInstance();
        DockManager dockManager = SdkCore.getDockManager();
        // The pending flag is cleared before dismiss is called.
        dockManager.pendingDocks.put(dockKey, false);
        dockManager.dismiss(activityKey);
    }
}
