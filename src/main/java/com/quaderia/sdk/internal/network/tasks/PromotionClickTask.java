/*
 * Reports a click on a promotion. performRequest builds a JSON record, logs it as an analytics
 * event and POSTs it to the promo_click endpoint. Three constructors share the base one: the
 * recommended-apps and grid variants add a tracking value, and the grid variant also adds a
 * position. A JSON build error throws status -1, a non-204 reply throws 3, and an I/O failure
 * throws -2, each after an analytics report.
 */
package com.quaderia.sdk.internal.network.tasks;

import com.quaderia.sdk.internal.analytics.AnalyticsEvents;
import com.quaderia.sdk.internal.network.HttpStatusException;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.utils.HttpHelper;
import com.quaderia.sdk.internal.utils.UrlProvider;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public final class PromotionClickTask extends NetworkRequest {
    private final Promotion promotion;
    private final long presentedTime;
    private final boolean installed;
    private final boolean cache;
    private final String clickUrl;
    private final String breakpoint;
    /**
     * Stays 0 unless the grid constructor is used; it is sent only for a GridPromotion.
     */
    private int position;
    /**
     * Stays null when the base constructor is used.
     */
    private String tracking;

    private static final HashSet APP_START_DEPENDENCY = new HashSet();
    static {
        APP_START_DEPENDENCY.add(-1L);
    }

    public PromotionClickTask(String breakpoint, Promotion promotion, boolean cache, long presentedTime, boolean installed) {
        super(-2L, APP_START_DEPENDENCY);
        this.promotion = promotion;
        this.clickUrl = UrlProvider.getInstance().coreUrl + "/promo_click";
        this.presentedTime = presentedTime;
        this.installed = installed;
        this.breakpoint = breakpoint;
        this.cache = cache;
    }

    public PromotionClickTask(String breakpoint, RecommendedAppsPromotion promotion, boolean cache, long presentedTime,
                              boolean installed, String tracking) {
        this(breakpoint, promotion, cache, presentedTime, installed);
        this.tracking = tracking;
    }

    public PromotionClickTask(String breakpoint, GridPromotion promotion, boolean cache, long presentedTime,
                              boolean installed, int position, String tracking) {
        this(breakpoint, promotion, cache, presentedTime, installed);
        this.position = position;
        this.tracking = tracking;
    }

    @Override
    public int getPriority() {
        return 500;
    }

    @Override
    public Object performRequest() throws HttpStatusException {
        JSONObject outJson = new JSONObject();

        try {
            outJson.put("promotionTracking", this.promotion.getTracking());
            // "cache" is sent as "dyn" only when the flag is true; otherwise the key is absent.
            if(this.cache){
                outJson.put("cache", "dyn");
            }
            outJson.put("installed", this.installed);
            outJson.put("breakpoint", this.breakpoint);
            outJson.put("tracking", this.tracking);
            outJson.put("presentedTime", this.presentedTime);


            // For example, a grid click at position 2 adds "position":2, while other subtypes send
            // no position even if one was set.
            if (promotion instanceof GridPromotion) {
                outJson.put("position", this.position);
            }

        } catch (JSONException e) {
            // Message is built but not logged.
            new StringBuilder("Failed to create output JSON: ").append(e.getMessage());
            AnalyticsEvents.trackException("__/error/promotions/click/other", this.promotion.getType(), e);
            // The promotion type is reported to analytics before the task fails with -1, and no
            // request is made.
            throw new HttpStatusException(-1);
        }

        // Logged before the network call, so analytics sees the click even if the POST fails.
        HashMap properties = new HashMap();
        properties.put("data", outJson.toString());
        AnalyticsEvents.trackEvent("__/promotions/click", properties);

        HttpURLConnection connection = null;
        BufferedOutputStream connectionOutputStream = null;

        try {
            connection = HttpHelper.openConnection(new URL(clickUrl), this.createdAt);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-Type", "application/json");
            // The signature covers the exact string written to the stream below.
            HttpHelper.signWithPayload(connection, outJson.toString());
            connection.connect();

            connectionOutputStream = new BufferedOutputStream(connection.getOutputStream());
            connectionOutputStream.write(outJson.toString().getBytes("UTF-8"));
            connectionOutputStream.close();

            int responseCode = connection.getResponseCode();
            // Any code other than 204 has its code and body reported to analytics, then fails the
            // task with status 3.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                AnalyticsEvents.trackMessage("__/error/promotions/click/network",
                        this.promotion.getType(),
                        String.valueOf(responseCode),
                        HttpHelper.fetchResponse(connection).body);
                throw new HttpStatusException(3);
            }

            // Message is built but not logged.
            new StringBuilder("Signaled click of promotion with breakpoint ").append(this.breakpoint);
        } catch (IOException e) {
            AnalyticsEvents.trackException("__/error/promotions/click/other", promotion.getType(), e);
            // Message is built but not logged.
            new StringBuilder("Failed to signal presentation of promotion with key ").append(breakpoint);
            // The finally block still runs after this throw, so the stream and connection are
            // released.
            throw new HttpStatusException(-2);
        } finally {
            try {
                if (connectionOutputStream != null) {
                    connectionOutputStream.close();
                }

                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // Do not report this.
            }
        }

        return null;
    }
}
