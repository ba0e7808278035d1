/*
 * Forwards SDK status callbacks and Otto bus events to a single plugin-supplied EventListener,
 * translating lifecycle events into the same NativePromotionEvents ordinals that the native bridge
 * uses. The lazily created singleton registers itself with the bus and as a status listener on
 * construction, so one getInstance() call is enough to start receiving events. setListener can
 * attach or replace the target at any time afterwards. Every forwarder checks for a null listener
 * first, so events that arrive while no listener is set are dropped, except that presentation is
 * then allowed by default.
 */
package com.quaderia.sdk;

import com.squareup.otto.Subscribe;
import com.quaderia.sdk.internal.requests.Tracker;
import com.quaderia.sdk.internal.BusHolder;

/**
 * An XplodeListener that forwards SDK events to a single {@link EventListener}, for use by plugins.
 */
public class XplodePluginListener implements XplodeListener {

    /**
     * Plugin implementations must implement this interface to get the events dispatched by the SDK.
     */
    public interface EventListener {

        /**
         * Called when the SDK completes initialization.
         * @param success
         *              the result of the initialization.
         */
        void onSdkInitialized(boolean success);

        /**
         * Called when the SDK wants to present a promotion to the user.
         *
         * @param breakpoint
         *              The breakpoint for which the promotion is shown.
         * @return
         *              Return 'true' if the promotion should show up.
         */
        boolean shouldPresentPromotion(String breakpoint);

        /**
         * General purpose event listener for the SDK.
         *
         * @param eventType
         *              The dispatched event type. Possible values are defined in XplodeNativeListener.NativePromotionEvents.
         * @param breakpoint
         *              The breakpoint identifier to which this event is referring.
         */
        void onPromotionEvent(int eventType, String breakpoint);
    }

    /**
     * Holds the only instance, created on the first getInstance() call.
     */
    private static XplodePluginListener instance = null;
    /**
     * The single plugin target; it may be null, and replacing it redirects all later events.
     */
    private EventListener listener;

    /**
     * Synchronized so that concurrent first calls cannot construct, and therefore register, two
     * instances.
     */
    public static synchronized XplodePluginListener getInstance() {
        if (instance == null) {
            instance = new XplodePluginListener();
        }
        return instance;
    }

    private XplodePluginListener() {
        // Register for bus events and status callbacks.
        BusHolder.getBus().register(this);
        Xplode.addStatusListener(this);
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public EventListener getListener() {
        return listener;
    }

    @Override
    public void onSDKInitialized(boolean result) {
        if (listener != null) {
            listener.onSdkInitialized(result);
        }
    }

    @Override
    public boolean onPromotionPresent(String breakpointName) {
        // With no listener the answer is true, so promotions are presented unless a plugin
        // explicitly returns false: a null listener gives true, and a listener returning false for
        // some breakpoint gives false.
        if (listener != null) {
            if (!listener.shouldPresentPromotion(breakpointName)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPromotionPresentFailed(String breakpointName) {
        // Dispatch error events
        if (listener != null) {
            // Plugins receive the PromotionFailLoading ordinal (6) here; they get no separate
            // failure callback.
            listener.onPromotionEvent(
                XplodeNativeListener.NativePromotionEvents.PromotionFailLoading.ordinal(),
                breakpointName);
        }
    }

    @Override
    public void onPromotionPresentCancelled(String breakpointName) {
        // Dispatch error events
        if (listener != null) {
            // For a plugin, cancellation is indistinguishable from failure: both arrive as
            // PromotionFailLoading.
            listener.onPromotionEvent(
                XplodeNativeListener.NativePromotionEvents.PromotionFailLoading.ordinal(),
                breakpointName);
        }
    }

    /**
     * Nothing is forwarded from this status callback; plugins learn of a close only through the
     * PromotionDidClose event sent by the bus overload of the same name below.
     */
    @Override
    public void onPromotionClosed(String breakpointName) {
    }

    /**
     * Otto selects each bus handler by its parameter type, and the handler sends the matching
     * ordinal together with the breakpoint taken from that type's field; these mappings mirror
     * XplodeNativeListener and have to be kept in step with it so that plugins and native code see
     * the same numbers.
     */
    @Subscribe
    public void onPromotionOpenStart(Tracker.ScreenName screen) {
        if (listener != null) {
            listener.onPromotionEvent(
                XplodeNativeListener.NativePromotionEvents.PromotionWillOpen.ordinal(),
                screen.screen);
        }
    }

    @Subscribe
    public void onPromotionOpenFinished(Tracker.ActionName action) {
        if (listener != null) {
            listener.onPromotionEvent(
                XplodeNativeListener.NativePromotionEvents.PromotionDidOpen.ordinal(),
                action.action);
        }
    }

    @Subscribe
    public void onPromotionCloseStart(Tracker.CategoryName category) {
        if (listener != null) {
            listener.onPromotionEvent(
                XplodeNativeListener.NativePromotionEvents.PromotionWillClose.ordinal(),
                category.category);
        }
    }

    @Subscribe
    public void onPromotionClosed(Tracker.LabelName label) {
        if (listener != null) {
            listener.onPromotionEvent(
                XplodeNativeListener.NativePromotionEvents.PromotionDidClose.ordinal(),
                label.label);
        }
    }

    @Subscribe
    public void onPromotionLoadStart(Tracker.EventNameHolder event) {
        if (listener != null) {
            listener.onPromotionEvent(
                XplodeNativeListener.NativePromotionEvents.PromotionWillLoad.ordinal(),
                event.eventName);
        }
    }

    @Subscribe
    public void onPromotionLoadFinished(Tracker.ViewState holder) {
        if (listener != null) {
            listener.onPromotionEvent(
                XplodeNativeListener.NativePromotionEvents.PromotionDidLoad.ordinal(),
                holder.breakpointName);
        }
    }

    @Subscribe
    public void onDockShowStart(Tracker.TagName tag) {
        if (listener != null) {
            listener.onPromotionEvent(
                XplodeNativeListener.NativePromotionEvents.PromotionWillShowDock.ordinal(),
                tag.tag);
        }
    }

    @Subscribe
    public void onDockShowFinished(Tracker.ValueHolder value) {
        if (listener != null) {
            listener.onPromotionEvent(
                XplodeNativeListener.NativePromotionEvents.PromotionDidShowDock.ordinal(),
                value.value);
        }
    }

    @Subscribe
    public void onDockHideStart(Tracker.SourceName source) {
        if (listener != null) {
            listener.onPromotionEvent(
                XplodeNativeListener.NativePromotionEvents.PromotionWillHideDock.ordinal(),
                source.source);
        }
    }

    @Subscribe
    public void onDockHideFinished(Tracker.KeyName key) {
        if (listener != null) {
            listener.onPromotionEvent(
                XplodeNativeListener.NativePromotionEvents.PromotionDidHideDock.ordinal(),
                key.key);
        }
    }
}
