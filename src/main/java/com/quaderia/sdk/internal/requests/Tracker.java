/*
 * Groups small holders for tracking data: single strings, a JSON object, and records that tie
 * values to an owner through a WeakReference. Each holder only stores its constructor arguments.
 * The weak references do not keep their referents alive, so get() on them can return null once the
 * object has been collected.
 */
package com.quaderia.sdk.internal.requests;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

/**
 * The container for the tracker event classes.
 *
 */
public final class Tracker {

    /**
     * Like the other single-string holders below, stores its argument as given; null is accepted
     * without a check.
     */
    public static final class TagName {

        public final String tag;

        public TagName(String pTag) {
            this.tag = pTag;
        }

    }

    public static final class ValueHolder {

        public final String value;

        public ValueHolder(String pValue) {
            this.value = pValue;
        }

    }

    /**
     * Keeps the JSONObject by reference, so changes made to it after construction are seen through
     * json.
     */
    public static final class JsonPayload {

        public final JSONObject json;

        public JsonPayload(JSONObject pJson) {
            this.json = pJson;
        }

    }

    /**
     * Arguments come owner first, then key; only key is public.
     */
    public static final class ScopedHolder {

        public final String key;
        private WeakReference owner;

        public ScopedHolder(WeakReference pOwner, String pKey) {
            this.owner = pOwner;
            this.key = pKey;
        }

    }

    /**
     * Holds the inputs for loading a view; settings and promotion data are kept as raw JSON
     * strings, not as parsed objects.
     */
    public static final class ViewState {

        /**
         * Only loadType is final. The other fields may be reassigned after construction.
         */
        public final int loadType;
        /**
         * Weak, so a ViewState does not stop the activity from being collected; check get() for
         * null before use.
         */
        public WeakReference activityRef;
        public String requestKey;
        public String breakpointName;
        public String settingsJson;
        public String promotionJson;
        /**
         * Same weak rule as activityRef: get() may return null.
         */
        public WeakReference contextRef;

        /**
         * Passes an empty string in the pRequestKey position of the full constructor.
         */
        public ViewState(int pLoadType, WeakReference pContext, WeakReference pActivity,
                         String pBreakpointName, String pSettingsJson, String pPromotionJson) {
            this(pLoadType, pContext, pActivity, "", pBreakpointName, pSettingsJson, pPromotionJson);
        }

        /**
         * Argument order differs from field order: the context reference comes before the activity
         * reference.
         */
        public ViewState(int pLoadType, WeakReference pContext, WeakReference pActivity, String pRequestKey,
                         String pBreakpointName, String pSettingsJson, String pPromotionJson) {
            this.loadType = pLoadType;
            this.activityRef = pActivity;
            this.requestKey = pRequestKey;
            this.breakpointName = pBreakpointName;
            this.settingsJson = pSettingsJson;
            this.promotionJson = pPromotionJson;
            this.contextRef = pContext;
        }

    }

    public static final class CategoryName {

        public final String category;

        public CategoryName(String pValue) {
            this.category = pValue;
        }

    }

    public static final class ActionName {

        public final String action;

        public ActionName(String pValue) {
            this.action = pValue;
        }

    }

    public static final class SourceName {

        public final String source;

        public SourceName(String pValue) {
            this.source = pValue;
        }

    }

    public static final class EventNameHolder {

        public final String eventName;

        public EventNameHolder(String pValue) {
            this.eventName = pValue;
        }

    }

    public static final class LabelName {

        public final String label;

        public LabelName(String pValue) {
            this.label = pValue;
        }

    }

    public static final class ScreenName {

        public final String screen;

        public ScreenName(String pValue) {
            this.screen = pValue;
        }

    }

    public static final class KeyName {

        public final String key;

        public KeyName(String pKey) {
            this.key = pKey;
        }

    }

    /**
     * The only holder with no constructor and a non-final field; pending stays null until
     * assigned.
     */
    public static final class PendingValue {

        public String pending;

    }

    /**
     * Arguments are the name, the argument list and the owner; the list is kept by reference, not
     * copied.
     */
    public static final class Callback {

        public String name;
        public WeakReference owner;
        private List items;

        public Callback(String pName, List pCallbackArgs, WeakReference pOwner) {
            this.name = pName;
            this.items = pCallbackArgs;
            this.owner = pOwner;
        }

    }

    public static final class ViewHolder {

        public final String key;
        public final int count;
        public final String value;
        private final WeakReference owner;

        /**
         * Parameter names do not follow the fields: pValue becomes owner and pValue1 becomes
         * value.
         */
        public ViewHolder(WeakReference pValue, String pKey, int pCount, String pValue1) {
            this.owner = pValue;
            this.key = pKey;
            this.count = pCount;
            this.value = pValue1;
        }

    }
}
