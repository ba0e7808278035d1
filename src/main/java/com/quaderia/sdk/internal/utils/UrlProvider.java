/*
 * Holds the two base endpoint URLs for the SDK. Both are read once from shared preferences when
 * the singleton is created, with built-in defaults when no value is stored. The core URL is also
 * used to build the promotion-loading URL. initialize must run before getInstance, which otherwise
 * throws.
 */
package com.quaderia.sdk.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaderia.sdk.internal.PreferencesProvider;

final public class UrlProvider {

    /* Singleton */

    static UrlProvider instance = null;
    static final Object lock = new Object();

    /**
     * Only the first call creates the instance; later calls, even with a different context, are
     * ignored.
     */
    public static void initialize(Context context) {
        synchronized (lock) {
            if (instance != null) { // Already exists
                return;
            }

            instance = new UrlProvider(context);
        }
    }

    /**
     * Retrieve the singleton instance previously initialized by 'initialize()'
     */
    public static UrlProvider getInstance() {
        synchronized (lock) {
            if (instance == null) {
                throw new IllegalStateException("UrlProvider has not been" +
                        " initialized! Call initialize() before use.");
            }
        }

        return instance;
    }

    /* Data */

    private Context context;

    public String coreUrl;
    public String analyticsUrl;

    /**
     * Don't instantiate directly! Singleton!
     */
    private UrlProvider(Context context) {
        this.context = context;

        SharedPreferences preferences =
                PreferencesProvider.getPreferences(this.context);
        this.coreUrl = preferences.getString("core_url", "https://api.sdk-backend.example/rest/v2/core");
        this.analyticsUrl = preferences.getString("analytics_url", "https://analytics.sdk-backend.example/rest/v2/analytics");
    }

    /**
     * breakpoint is appended as given, so it must already be URL-safe. For example, breakpoint
     * "level_end" with type 3 gives coreUrl +
     * "/load_promotion?breakpoint=level_end&type=!interstitial".
     */
    public String getPromotionUrl(String breakpoint, int promotionType) {
        String url = coreUrl + "/load_promotion"
                        + "?breakpoint=" + breakpoint;

        // these promotion types exclude interstitial promotions
        if (promotionType == 2
                || promotionType == 3
                || promotionType == 4) {
            url += "&type=!interstitial";
        }

        return  url;
    }
}
