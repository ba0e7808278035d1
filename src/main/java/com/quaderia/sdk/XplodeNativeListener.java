/*
 * Bridges SDK events to native code through JNI. A single instance, created by
 * registerNativeListener, registers itself both as an XplodeListener with the SDK and as a
 * subscriber on the Otto bus from BusHolder. Status callbacks call their matching native method
 * directly on the calling thread. Promotion and dock lifecycle events, whether they come from a
 * callback or from a Tracker bus event type, are turned into an enum ordinal and posted through
 * TaskExecutor to promotionNativeEvent. The native methods must be provided by a loaded native
 * library before any event arrives, or the JVM throws UnsatisfiedLinkError.
 */
package com.quaderia.sdk;

import com.squareup.otto.Subscribe;
import com.quaderia.sdk.internal.requests.Tracker;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;

/**
 * Forwards SDK callbacks and bus events to native code.
 */
public class XplodeNativeListener implements XplodeListener {

    /**
     * Native code receives these as ordinals, so the declaration order is part of the contract:
     * PromotionWillOpen is 0, PromotionFailLoading is 6 and PromotionDidHideDock is 10, and
     * inserting or reordering constants changes the numbers native code sees.
     */
    public enum NativePromotionEvents {
        PromotionWillOpen,
        PromotionDidOpen,
        PromotionWillClose,
        PromotionDidClose,
        PromotionWillLoad,
        PromotionDidLoad,
        PromotionFailLoading,
        PromotionWillShowDock,
        PromotionDidShowDock,
        PromotionWillHideDock,
        PromotionDidHideDock
    }

    private static XplodeNativeListener instance = null;

    /**
     * Synchronized and idempotent: only the first call constructs the listener, so repeated calls
     * never register a second copy that would deliver every event twice.
     */
    public static synchronized void registerNativeListener() {
        if (instance == null) {
            instance = new XplodeNativeListener();
        }
    }

    private static native void sdkInitialized(boolean success);

    private static native boolean promotionPresent(String breakpointName);

    private static native void promotionFailed(String breakpointName);

    private static native void promotionCancelled(String breakpointName);

    private static native void promotionClosed(String breakpointName);

    private static native void promotionNativeEvent(String breakpoint, int event);

    /**
     * Registration happens in the constructor, so the listener receives both kinds of events as
     * soon as registerNativeListener creates it.
     */
    private XplodeNativeListener() {
        // Register for listeners
        Xplode.addStatusListener(this);
        BusHolder.getBus().register(this);
    }

    @Override
    public void onSDKInitialized(boolean result) {
        sdkInitialized(result);
    }

    @Override
    public boolean onPromotionPresent(String breakpointName) {
        // This call stays synchronous because the SDK uses the native return value to decide
        // whether the promotion at this breakpoint may be presented.
        return promotionPresent(breakpointName);
    }

    @Override
    public void onPromotionPresentFailed(String breakpointName) {
        promotionFailed(breakpointName);
        dispatchPromotionNativeEvent(breakpointName, NativePromotionEvents.PromotionFailLoading.ordinal());
    }

    @Override
    public void onPromotionPresentCancelled(String breakpointName) {
        promotionCancelled(breakpointName);
        // A cancelled presentation is reported with the same PromotionFailLoading event as a
        // failed one, after the dedicated cancel callback has run.
        dispatchPromotionNativeEvent(breakpointName, NativePromotionEvents.PromotionFailLoading.ordinal());
    }

    @Override
    public void onPromotionClosed(String breakpointName) {
        promotionClosed(breakpointName);
    }

    /**
     * Otto selects the subscriber by parameter type, so each Tracker type below maps to exactly
     * one lifecycle event; the breakpoint is read from that type's own field, for example
     * screen.screen here.
     */
    @Subscribe
    public void onPromotionOpenStart(Tracker.ScreenName screen) {
        dispatchPromotionNativeEvent(screen.screen, NativePromotionEvents.PromotionWillOpen.ordinal());
    }

    @Subscribe
    public void onPromotionOpenFinished(Tracker.ActionName action) {
        dispatchPromotionNativeEvent(action.action, NativePromotionEvents.PromotionDidOpen.ordinal());
    }

    @Subscribe
    public void onPromotionCloseStart(Tracker.CategoryName category) {
        dispatchPromotionNativeEvent(category.category, NativePromotionEvents.PromotionWillClose.ordinal());
    }

    @Subscribe
    public void onPromotionClosed(Tracker.LabelName label) {
        dispatchPromotionNativeEvent(label.label, NativePromotionEvents.PromotionDidClose.ordinal());
    }

    @Subscribe
    public void onPromotionLoadStart(Tracker.EventNameHolder event) {
        dispatchPromotionNativeEvent(event.eventName, NativePromotionEvents.PromotionWillLoad.ordinal());
    }

    @Subscribe
    public void onPromotionLoadFinished(Tracker.ViewState holder) {
        dispatchPromotionNativeEvent(holder.breakpointName, NativePromotionEvents.PromotionDidLoad.ordinal());
    }

    @Subscribe
    public void onDockShowStart(Tracker.TagName tag) {
        dispatchPromotionNativeEvent(tag.tag, NativePromotionEvents.PromotionWillShowDock.ordinal());
    }

    @Subscribe
    public void onDockShowFinished(Tracker.ValueHolder value) {
        dispatchPromotionNativeEvent(value.value, NativePromotionEvents.PromotionDidShowDock.ordinal());
    }

    @Subscribe
    public void onDockHideStart(Tracker.SourceName source) {
        dispatchPromotionNativeEvent(source.source, NativePromotionEvents.PromotionWillHideDock.ordinal());
    }

    @Subscribe
    public void onDockHideFinished(Tracker.KeyName key) {
        dispatchPromotionNativeEvent(key.key, NativePromotionEvents.PromotionDidHideDock.ordinal());
    }

    private static void dispatchPromotionNativeEvent(final String breakpoint, final int nativeEvent) {
        // The JNI call is handed to TaskExecutor instead of being made on the thread that
        // delivered the event; the breakpoint and ordinal are captured as final values for the
        // task.
        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                new StringBuilder().append("Dispatching event ").append(nativeEvent)
                        .append(" for breakpoint ").append(breakpoint);
                promotionNativeEvent(breakpoint, nativeEvent);
            }
        });
    }
}
