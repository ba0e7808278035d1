/*
 * Reports that a promotion was shown. performRequest builds a JSON record of the promotion's
 * tracking value, breakpoint, presentation time, an optional cache flag and a tracking list. It
 * logs that record as an analytics event, then POSTs it to the promo_present endpoint. The
 * tracking list depends on the promotion subtype, and unsupported subtypes raise
 * IllegalArgumentException before anything is sent. Only JSON build errors become
 * HttpStatusException; network failures and non-204 replies are reported to analytics and the task
 * returns null.
 */
package com.quaderia.sdk.internal.network.tasks;

import com.quaderia.sdk.internal.analytics.AnalyticsEvents;
import com.quaderia.sdk.internal.network.HttpStatusException;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.promo.model.InterstitialPromotion;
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
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PresentPromotionTask extends NetworkRequest {
    private final Promotion promotion;
    private final boolean cache;
    private final long presentedTime;
    /**
     * Elements must be Strings, because each is cast during iteration. The set is used only for
     * grid and recommended-apps promotions, and a null set leaves the field out.
     */
    private Set trackingList = null;
    private final String url;
    private final String breakpoint;

    private static final HashSet APP_START_DEPENDENCY = new HashSet();
    static {
        APP_START_DEPENDENCY.add(-1L);
    }

    public PresentPromotionTask(String breakpoint, Promotion promotion, boolean cache, long presentedTime,
                                Set trackingList) {
        super(-2L, APP_START_DEPENDENCY);
        this.promotion = promotion;
        this.presentedTime = presentedTime;
        this.url = UrlProvider.getInstance().coreUrl + "/promo_present";
        this.trackingList = trackingList;
        this.cache = cache;
        this.breakpoint = breakpoint;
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
            if(this.cache){
                // "cache" is sent as "dyn" only when the flag is true; otherwise the key is
                // absent.
                outJson.put("cache", "dyn");
            }
            outJson.put("breakpoint", this.breakpoint);
            outJson.put("presentedTime", this.presentedTime);

            if (this.promotion instanceof InterstitialPromotion) {
                InterstitialPromotion interstitial = (InterstitialPromotion) promotion;

                // An interstitial sends a one-element array holding its own getTracking() value;
                // for example, tracking "t1" gives "trackingList":["t1"]. The set passed to the
                // constructor is ignored for this subtype.
                JSONArray trackingList = new JSONArray();
                trackingList.put(interstitial.getTracking());
                outJson.put("trackingList", trackingList);

            } else if (this.promotion instanceof GridPromotion
                    || this.promotion instanceof RecommendedAppsPromotion) {

                if (this.trackingList != null) {
                    JSONArray trackingList = new JSONArray();
                    Iterator iterator = this.trackingList.iterator();
                    while (iterator.hasNext()) {
                        String trackingInList = (String) iterator.next();
                        trackingList.put(trackingInList);
                    }
                    outJson.put("trackingList", trackingList);
                }
            } else {
                // This is outside the JSONException catch, so it propagates from performRequest
                // with no analytics event and no request sent.
                throw new IllegalArgumentException("Not implemented yet.");
            }

        } catch (JSONException e) {
            // The promotion type is reported to analytics, and the task then fails with status -1.
            AnalyticsEvents.trackException("__/error/promotions/present/other", this.promotion.getType(), e);
            // Message is built but not logged.
            new StringBuilder("Failed to create output JSON: ").append(e.getMessage());
            throw new HttpStatusException(-1);
        }

        // Recorded before the network call, so the event is logged even when the POST later fails.
        HashMap properties = new HashMap();
        properties.put("data", outJson.toString());
        AnalyticsEvents.trackEvent("__/promotions/present", properties);

        HttpURLConnection connection = null;
        BufferedOutputStream connectionOutputStream = null;
        try {
            connection = HttpHelper.openConnection(new URL(this.url), this.createdAt);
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
            // Only 204 counts as success. Any other code, including 200, is reported with its body
            // but does not throw, so the task still returns null.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                AnalyticsEvents.trackMessage("__/error/promotions/present/network",
                        this.promotion.getType(),
                        String.valueOf(responseCode),
                        HttpHelper.fetchResponse(connection).body);
            }

            // Message is built but not logged.
            new StringBuilder("Signaled presentation of promotion with key ").append(this.breakpoint);
        } catch (IOException e) {
            // I/O failures, including one raised while reading an error body, are reported and
            // swallowed here.
            AnalyticsEvents.trackException("__/error/promotions/present/other", this.promotion.getType(), e);
            // Messages are built but not logged.
            new StringBuilder("Failed to signal presentation of promotion with key ").append(this.breakpoint);
            e.toString();
        } finally {
            // The stream and connection are released on every path, and close errors are
            // swallowed.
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
