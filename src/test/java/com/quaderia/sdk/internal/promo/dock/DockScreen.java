/*
 * Gives the dock tests a shared fixture. setUpDock brings the dock up, and popup, bar, tapDock and
 * findText then reach into the latest popup window to read or drive it. Every helper after
 * setUpDock dereferences popup() directly, so it assumes a popup has already been shown.
 */
package com.quaderia.sdk.internal.promo.dock;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.test.SdkTestSupport;

import org.robolectric.RuntimeEnvironment;

/**
 * Sets up a promotion dock on the example host, as an app does it, and finds it on the screen: the
 * dock is a PopupWindow over the activity whose content holds the dock bar. Each job's test class
 * runs in a JVM of its own (one backend and one SDK initialization per class).
 */
abstract class DockScreen extends SdkTestSupport {

    /**
     * Starts the host, waits until the breakpoint is cached (the SDK prefetches every breakpoint
     * at start), sets up a top dock for it and waits until its popup is over the activity.
     */
    ExampleHostActivity setUpDock(String breakpoint) {
        ExampleHostActivity activity = startHost();
        waitFor("breakpoints cached", () -> Xplode.isPromotionCached(breakpoint));
        Xplode.setupPromotionDock(activity, breakpoint, true);
        // popup() is called twice: the first call checks that a popup exists yet, and the second
        // reads whether it is showing.
        waitFor("dock popup shown", () -> popup() != null && popup().isShowing());
        return activity;
    }

    /** The last popup shown in the app: the dock's. */
    static PopupWindow popup() {
        // The application shadow keeps only the most recently shown popup. So this is null before
        // any popup appears, and any later popup would replace the dock's.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The dock bar inside the popup. */
    static ViewGroup bar() {
        // The bar is taken as the first child of the popup's content view.
        return (ViewGroup) ((ViewGroup) popup().getContentView()).getChildAt(0);
    }

    /** Taps the middle of the dock bar through the popup window, as a finger does. */
    static void tapDock() {
        View bar = bar();
        // Events go to the root view of the popup's window rather than to the bar, so they pass
        // through normal dispatch and hit testing.
        View window = popup().getContentView().getRootView();
        // The bar's bounds are relative to its parent; for a bar at left 0 that is 100 px wide,
        // the tap lands at x 50.
        float x = bar.getLeft() + bar.getWidth() / 2f;
        float y = bar.getTop() + bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // The up event shares the down time and comes 50 ms later, so the pair reads as one short
        // tap.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        window.dispatchTouchEvent(down);
        window.dispatchTouchEvent(up);
        // MotionEvents come from a pool; they are recycled only after both have been dispatched.
        down.recycle();
        up.recycle();
    }

    /**
     * Returns the first TextView, in depth-first order, whose text matches, or null. contentEquals
     * compares against any CharSequence, so styled text matches on its characters.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
