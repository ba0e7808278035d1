/*
 * Exposes the SDK's public API as static methods that delegate to the shared SdkCore instance
 * returned by SdkCore.getInstance(). Initialization, listener registration, promotion display and
 * the state queries call SdkCore directly on the caller's thread. Every dock operation first
 * rejects a null activity and then posts its work to TaskExecutor. Queued dock tasks find their
 * dock in the static SdkCore.dockManager by a key that DockManager.buildDockKey derives from the
 * activity, so all dock calls for one activity address the same entry. Host activities are
 * expected to call onResume and onPause so that SdkCore is told which activity is current.
 */
package com.quaderia.sdk;

import android.app.Activity;
import android.content.Context;

import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.promo.dock.DockManager;
import com.quaderia.sdk.internal.promo.dock.PromotionDock;
import com.quaderia.sdk.internal.DockAttachTask;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;

/**
 * <p>
 * Entry point for Xplode SDK.
 */
public class Xplode {

    /** The SDK version number. */
    public static final int SDK_VERSION = 30;

    /**
     * Only the static methods are meant to be used; the private constructor keeps the class from
     * being instantiated.
     */
    private Xplode() {}

    /**
     * Used to initialize the Xplode SDK with an app key and app secret.
     *
     * @param appContext
     *            The android application {@link Context}
     * @param appKey
     *            The app key to use for SDK authentication
     * @param appSecret
     *            The app secret to use for SDK authentication
     */
    public static void initialize(Context appContext, String appKey, String appSecret) {
        // Delegates straight to SdkCore; this overload passes no platform, while the four-argument
        // overload routes to initializeForPlatform instead.
        SdkCore.initialize(appContext, appKey, appSecret);
    }

    /**
     * Used to initialize the Xplode SDK with an app key, app secret and platform.
     *
     * <pre>
     * Xplode.initialize(this, "APP KEY", "APP SECRET", "PLATFORM");
     * </pre>
     * 
     * @param appContext
     *            The android application {@link Context}
     * @param appKey
     *            The app key to use for SDK authentication
     * @param appSecret
     *            The app secret to use for SDK authentication
     * @param platform
     *            The platform configuration to use for SDK authentication
     */
    public static void initialize(Context appContext, String appKey, String appSecret, String platform) {
        SdkCore.initializeForPlatform(appContext, appKey, appSecret, platform);
    }

    /**
     * Returns true if the SDK was initialized, false otherwise.
     * 
     * @return true/false if the SDK is initialized or not.
     */
    public static boolean isInitialized() {
        // Delegates to the static SdkCore.isInitialized rather than going through getInstance as
        // the other methods do.
        return SdkCore.isInitialized();
    }

    /**
     * Used to add a status listener to get informed of SDK status.
     * 
     * @param statusListener
     *            The listener instance to add.
     */
    public static void addStatusListener(XplodeListener statusListener) {
        // Listeners are held by SdkCore; the same instance must later be passed to
        // removeStatusListener to unregister it.
        SdkCore.addListener(statusListener);
    }

    /**
     * Used to remove a SDK status {@link XplodeListener} instance.
     * <p>
     * 
     * @param statusListener
     *            The listener instance to remove.
     * 
     * @see XplodeListener
     * @see #addStatusListener(XplodeListener)
     */
    public static void removeStatusListener(XplodeListener statusListener) {
        SdkCore.removeListener(statusListener);
    }

    /**
     * Sets the Android activity orientation used for promotions.
     * 
     * @param promotionOrientation
     *            The Android activity orientation.
     */
    public static void setPromotionOrientation(int promotionOrientation) {
        // The value is stored unchanged in a field of the shared SdkCore instance; it is a plain
        // int, so any Android activity orientation constant can be passed.
        SdkCore.getInstance().promotionOrientation = promotionOrientation;
    }

    /**
     * Display a promotion to the user at the default breakpoint.
     */
    public static void showPromotion(Activity activity) {
        SdkCore sdk = SdkCore.getInstance();
        // Delegates with an empty breakpoint name, so this call is equivalent to the two-argument
        // overload given an empty name.
        sdk.showPromotion(activity,"");
    }

    /**
     * Display a promotion to the user at the requested breakpoint.
     * 
     * @param breakpointName
     *            name of the breakpoint
     */
    public static void showPromotion(Activity activity, String breakpointName) {
        SdkCore sdk = SdkCore.getInstance();
        sdk.showPromotion(activity, breakpointName);
    }

    /**
     * Requests caching of a promotion at the default breakpoint.
     * 
     * This has no effect.
     */
    @Deprecated
    public static void cachePromotion(Activity activity) {
    }

    /**
     * Requests caching of a promotion at the provided breakpoint.
     * 
     * @param breakpointName
     *            name of the caching request
     *            
     * This has no effect.
     */
    @Deprecated
    public static void cachePromotion(Activity activity, String breakpointName) {
    }

    /**
     * Cancels a pending promotion request.
     */
    public static void cancelShowPromotion() {
        SdkCore sdk = SdkCore.getInstance();
        // Cancellation is delegated to SdkCore.flushPromotions; no breakpoint is named, so it is
        // not limited to a single request.
        sdk.flushPromotions();
    }

    /**
     * <b>Mandatory call</b><br/>
     * To track the current running activity you must add a call to this method at your
     * activity's onResume Android method.
     * 
     * @param activity
     *            The currently active activity.
     */
    public static void onResume(Activity activity) {
        SdkCore sdk = SdkCore.getInstance();
        // Pairs with onPause: together they tell SdkCore which activity is in the foreground.
        sdk.attachActivity(activity);
    }

    /**
     * <b>Mandatory call</b><br/>
     * To track the current running activity you must add a call to this method at your
     * activity's onPause Android method.
     * 
     * @param activity
     *            The currently active activity.
     */
    public static void onPause(Activity activity) {
        SdkCore sdk = SdkCore.getInstance();
        sdk.detachActivity(activity);
    }

    /**
     * 
     * Same as {@link #setupPromotionDock(Activity, String, boolean, int)} with an orientation of 0.
     * @param currentActivity
     *            reference to the {@link Activity} that holds the dock.
     * @param breakpoint
     *            the name of the provided dock instance.
     * @param visible
     *            the value to display the dock.
     */
    public static void setupPromotionDock(final Activity currentActivity, final String breakpoint, final boolean visible) {
        setupPromotionDock(currentActivity, breakpoint, visible, 0);
    }

    /**
     * Sets up a promotion dock for the given {@link Activity}.
     * 
     * @param currentActivity
     *            reference to the {@link Activity} that holds the dock.
     * @param breakpoint
     *            the name of the provided dock instance.
     * @param visible
     *            the value to display the dock.
     * @param orientation
     *            value used to choose where the dock will be positioned.
     */
    public static void setupPromotionDock(final Activity currentActivity, String breakpoint,
            boolean visible, int orientation) {
        SdkCore sdk = SdkCore.getInstance();

        // The null check runs on the caller's thread before anything is posted, so a missing
        // activity raises IllegalArgumentException to the caller instead of failing later inside
        // the queued task; the other dock methods follow the same pattern.
        if (currentActivity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        }

        // The dock is not attached inline: a DockAttachTask capturing the SDK instance,
        // breakpoint, activity, visibility and orientation is posted to TaskExecutor, and the
        // attach happens when that task runs.
        TaskExecutor.getInstance().post(new DockAttachTask(sdk, breakpoint, currentActivity, visible, orientation));
    }

    /**
     * Removes the promotion dock of the given {@link Activity}.
     * 
     * @param currentActivity
     *            reference to the {@link Activity} that holds the dock.
     */
    public static void removePromotionDock(final Activity currentActivity) {
        SdkCore sdk = SdkCore.getInstance();

        if (currentActivity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        }

        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Every dock operation derives the key from the activity with this same call, so
                // removal, bounce, show and hide all address the dock entry belonging to that
                // activity.
                String key = DockManager.buildDockKey(currentActivity);
                SdkCore.dockManager.removeDock(key);
            }
        });
    }

    /**
     * Bounces the promotion dock of the given {@link Activity} if it is shown.
     * 
     * @param currentActivity
     *            reference to the {@link Activity} that holds the dock.
     */
    public static void bouncePromotionDock(final Activity currentActivity) {
        SdkCore sdk = SdkCore.getInstance();

        if (currentActivity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        }

        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String key = DockManager.buildDockKey(currentActivity);
                PromotionDock dock = SdkCore.dockManager.getDock(key);
                // A bounce needs a dock that exists, is currently shown and has a root view; if
                // any of these is missing, the task ends without effect and no error is reported
                // to the caller.
                if (dock != null && dock.shown) {
                    if (dock.views != null && dock.views.root != null) {
                        // The slide-in animator is built on the dock's root view and started at
                        // once.
                        dock.createSlideInAnimator(dock.views.root, false).start();
                    }
                }
            }
        });
    }

    /**
     * Sets the dock state to visible for the given {@link Activity}.
     * 
     * @param currentActivity
     *            reference to the {@link Activity} that holds the dock.
     * @param position
     *            the position of the dock.
     */
    public static void showPromotionDock(final Activity currentActivity, final int position) {
        SdkCore sdk = SdkCore.getInstance();

        if (currentActivity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        }

        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String key = DockManager.buildDockKey(currentActivity);
                // Show and hide only change the dock's state through DockManager, keyed the same
                // way as the other dock calls; the position argument is passed through untouched.
                SdkCore.dockManager.show(key, position, true);
            }
        });
    }

    /**
     * Sets the dock state to hidden for the given {@link Activity}.
     * 
     * @param currentActivity
     *            reference to the {@link Activity} that holds the dock.
     * @param position
     *            the position of the dock.
     */
    public static void hidePromotionDock(final Activity currentActivity, final int position) {
        SdkCore sdk = SdkCore.getInstance();

        if (currentActivity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        }

        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String key = DockManager.buildDockKey(currentActivity);
                SdkCore.dockManager.hide(key, position);
            }
        });
    }

    /**
     * Checks if a promotion is cached at the provided breakpoint.<br/>
     * 
     * @param breakpoint
     *            name of the caching request
     */
    public static boolean isPromotionCached(String breakpoint) {
        SdkCore sdk = SdkCore.getInstance();
        return sdk.hasCachedPromotion(breakpoint);
    }

    /**
     * Checks whether a promotion is open at the time or not.
     */
    public static boolean isPromotionOpen() {
        SdkCore sdk = SdkCore.getInstance();
        // Reads the promotionShowing field of the shared instance directly, with no call into
        // SdkCore logic.
        return sdk.promotionShowing;
    }

    /**
     * Checks if the promotion dock for the given {@link Activity} is visible.
     * 
     * @param activity
     *            the {@link Activity} that holds the promotion dock.
     * @return true if the promotion dock is visible, false otherwise.
     */
    public static boolean isPromotionDockVisible(final Activity activity) {
        SdkCore sdk = SdkCore.getInstance();
        // Unlike the dock setup and change methods, these dock queries call SdkCore directly
        // instead of posting to TaskExecutor, so a dock task still waiting in the queue is not
        // reflected in the answer.
        return sdk.isDockShown(activity);
    }

    /**
     * Checks if the promotion dock for the given {@link Activity} is set up.
     * 
     * @param activity
     *            the {@link Activity} that holds the promotion dock.
     * @return true if the promotion dock is set up, false otherwise.
     */
    public static boolean hasPromotionDock(final Activity activity) {
        SdkCore sdk = SdkCore.getInstance();
        return sdk.hasDock(activity);
    }
}
