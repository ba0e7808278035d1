/*
 * A test host activity that joins the SDK as an app would, with its inputs and outputs in static
 * fields so tests can set them before launch and read them afterwards. onCreate writes the backend
 * locations into the SDK's preference file, then adds the listener and calls initialize, and the
 * lifecycle overrides forward resume and pause to the SDK.
 */
package com.quaderia.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.XplodeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A host app's activity, joined to the SDK as an app does it: it points the SDK's own settings at
 * the backend, adds a status listener, initializes, and forwards onResume / onPause.
 */
public class ExampleHostActivity extends Activity {

    /** Where the backend is and which app this is; set before the activity starts. */
    public static String coreUrl, analyticsUrl, appKey, appSecret;

    /** Every listener call, as "method:argument", in order. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    /** What onPromotionPresent answers. */
    public static volatile boolean allowPresent = true;

    /**
     * Static so every host instance and every test share one listener, which records each call and
     * answers presentation questions from allowPresent.
     */
    public static final XplodeListener listener = new XplodeListener() {
        @Override
        public void onSDKInitialized(boolean result) {
            calls.add("onSDKInitialized:" + result);
        }

        @Override
        public boolean onPromotionPresent(String breakpoint) {
            calls.add("onPromotionPresent:" + breakpoint);
            return allowPresent;
        }

        @Override
        public void onPromotionPresentFailed(String breakpoint) {
            calls.add("onPromotionPresentFailed:" + breakpoint);
        }

        @Override
        public void onPromotionPresentCancelled(String breakpointName) {
            calls.add("onPromotionPresentCancelled:" + breakpointName);
        }

        @Override
        public void onPromotionClosed(String breakpointName) {
            calls.add("onPromotionClosed:" + breakpointName);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commit writes synchronously, so the URLs are stored before initialize runs.
        getSharedPreferences("quaderia.sdk.preferences", MODE_PRIVATE).edit()
                .putString("core_url", coreUrl)
                .putString("analytics_url", analyticsUrl)
                .commit();
        // Added before initialize so the initialization result is recorded.
        Xplode.addStatusListener(listener);
        Xplode.initialize(this, appKey, appSecret);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Xplode.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Xplode.onPause(this);
    }
}
