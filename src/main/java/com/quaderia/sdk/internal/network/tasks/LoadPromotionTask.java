/*
 * Fetches the promotion for one breakpoint over the current session and reports each handled
 * outcome on the bus. performRequest uses the given URL unchanged and branches on the status code.
 * A 204 posts a ScopedHolder for an empty result. Codes of 300 and above, and each caught failure,
 * post a ViewHolder and throw HttpStatusException. A cancelled task removes its key from the
 * promotion manager and posts a PendingValue, and otherwise the JSON body becomes a
 * Tracker.ViewState. getKey, equals and hashCode identify and compare tasks by breakpoint, type,
 * position and url.
 */
package com.quaderia.sdk.internal.network.tasks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.squareup.otto.Bus;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.Session;
import com.quaderia.sdk.internal.analytics.AnalyticsEvents;
import com.quaderia.sdk.internal.exceptions.NetworkException;
import com.quaderia.sdk.internal.network.HttpStatusException;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.requests.Tracker;
import com.quaderia.sdk.internal.utils.HttpHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoadPromotionTask extends NetworkRequest {
    /**
     * Events carry this weak reference, so the Activity can be collected while the request is
     * queued.
     */
    private final WeakReference<Activity> activityRef;
    public String breakpoint = null;
    private String url;
    public int type;
    private WeakReference appContextRef;
    /**
     * Set only by the position constructor and 0 otherwise; it affects getKey only when type is 2.
     */
    private int position;

    private static final HashSet APP_START_DEPENDENCY = new HashSet();
    static {
        APP_START_DEPENDENCY.add(-1L);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public LoadPromotionTask(String coreUrl, Activity context, String breakpoint, int type) {
        super(-2L, APP_START_DEPENDENCY);
        this.activityRef = new WeakReference<Activity>(context);
        this.appContextRef = new WeakReference(context.getApplicationContext());
        this.breakpoint = breakpoint;
        this.type = type;
        // Stored as given; no path is appended here, so the caller supplies the full endpoint.
        this.url = coreUrl;
    }

    /**
     * Fixes type to 2, which makes the position part of getKey.
     */
    public LoadPromotionTask(String coreUrl, int position, Activity context, String breakpoint) {
        this(coreUrl, context, breakpoint, 2);
        this.position = position;
    }

    @Override
    public int getPriority() {
        return 500;
    }

    public String getKey(){
        // For example, breakpoint "home" with type 2 and position 3 gives "loadpromotion_home3",
        // and with type 1 gives "loadpromotion_home". A null breakpoint gives
        // "loadpromotion_null".
        return "loadpromotion_" + this.breakpoint + ((this.type == 2)?this.position:"");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LoadPromotionTask that = (LoadPromotionTask) o;

        if (position != that.position) return false;
        if (type != that.type) return false;
        if (breakpoint != null ? !breakpoint.equals(that.breakpoint) : that.breakpoint != null)
            return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + (breakpoint != null ? breakpoint.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + position;
        return result;
    }

    @Override
    public Object performRequest() throws HttpStatusException {

        try {
            SdkCore.getInstance();
            Session session = SdkCore.getSessionManager().getSession();
            URL urlo = new URL(this.url);
            HttpURLConnection connection = HttpHelper.openSessionConnection(urlo, this.createdAt, session);

            HttpHelper.sign(connection);
            // Reading the response code sends the request; the branches below depend on it.
            int responseCode = connection.getResponseCode();

            // No exception and a null result: the empty outcome is reported only through the
            // ScopedHolder posted with this task's key.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                // Empty Promotion
                Bus bus = BusHolder.getBus();
                bus.post(new Tracker.ScopedHolder(this.activityRef, this.getKey()));
                connection.disconnect();
                return null;
            }
            // Codes from 300 up read the body and report breakpoint, code and body to analytics.
            // They then post a ViewHolder with the real HTTP code and throw status 3. The
            // HttpStatusException catch below rethrows this unchanged, so no second ViewHolder is
            // posted. Codes 200–299 other than 204 go on to parsing.
            if (responseCode >= 300) {
                String responseBody = HttpHelper.fetchResponse(connection).body;

                AnalyticsEvents.trackMessage("__/error/promotions/load/network",
                        this.breakpoint,
                        String.valueOf(responseCode),
                        responseBody);

                Bus bus = BusHolder.getBus();
                bus.post(new Tracker.ViewHolder(activityRef, this.getKey(), responseCode, responseBody));

                throw new HttpStatusException(3);
            }

            // Cancellation is checked only after the response arrives, so a cancelled task has
            // still made the request; its body is dropped.
            if (isCancelled()) {
                SdkCore.getInstance();
                SdkCore.getPromotionManager().removeRequest(getKey());
                Tracker.PendingValue cancelled = new Tracker.PendingValue();
                cancelled.pending = getKey();
                BusHolder.getBus().post(cancelled);
                connection.disconnect();
                return null;
            } else {
                String responseBody = HttpHelper.fetchResponse(connection).body;

                JSONObject root = new JSONObject(responseBody);

                JSONObject contentPromotion = null;
                String promotion = null;
                contentPromotion = root;

                // breakpointSettings is required: getString throws JSONException when it is
                // absent, which leads to the status-3 path. promotion is optional and stays null
                // when missing.
                String breakpointSettings = contentPromotion.getString("breakpointSettings");
                if(contentPromotion.has("promotion")){
                    promotion = contentPromotion.getString("promotion");
                }

                Bus bus = BusHolder.getBus();
                // The raw body is returned as the task result after the ViewState is posted.
                bus.post(new Tracker.ViewState(type, appContextRef, activityRef, getKey(), breakpoint, breakpointSettings, promotion));

                return responseBody;
            }

        } catch (NetworkException e) {
            // NetworkException and IllegalArgumentException both post ViewHolder status 3 and
            // throw 3. The first reports the exception message to analytics, the second the
            // breakpoint.
            AnalyticsEvents.trackException("__/error/promotions/load/other", e.getMessage(), e);
            // Message is built but not logged.
            new StringBuilder("Received invalid promotion: ").append(e.getMessage());
            Bus bus = BusHolder.getBus();
            bus.post(new Tracker.ViewHolder(activityRef, this.getKey(), 3 , ""));
            throw new HttpStatusException(3);
        } catch (IllegalArgumentException e) {
            AnalyticsEvents.trackException("__/error/promotions/load/other", this.breakpoint, e);
            Bus bus = BusHolder.getBus();
            bus.post(new Tracker.ViewHolder(activityRef, this.getKey(), 3 , ""));
            throw new HttpStatusException(3);
        } catch (MalformedURLException e) {
            // A bad URL posts and throws -1, an I/O failure -2 after analytics, and malformed JSON
            // 3 after logging. Each of these handlers posts a ViewHolder before throwing.
            Bus bus = BusHolder.getBus();
            bus.post(new Tracker.ViewHolder(activityRef, this.getKey(), -1, ""));
            throw new HttpStatusException(-1);
        } catch (HttpStatusException e){
            throw e;
        } catch (IOException e) {
            AnalyticsEvents.trackException("__/error/promotions/load/other", this.breakpoint, e);
            Bus bus = BusHolder.getBus();
            bus.post(new Tracker.ViewHolder(activityRef, this.getKey(), -2, ""));
            throw new HttpStatusException(-2);
        } catch (JSONException e) {
            Log.e("Xplode.LoadPromotion", "Malformed JSON", e);
            Bus bus = BusHolder.getBus();
            bus.post(new Tracker.ViewHolder(activityRef, this.getKey(), 3, "" ));
            throw new HttpStatusException(3);
        }
    }
}
