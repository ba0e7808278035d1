/*
 * Requests promotions for several breakpoints in one call and passes the reply on as bus events.
 * The constructor stores the endpoint and weak references to the context, plus the activity when
 * an Activity is given. performRequest POSTs the breakpoint names from breakpointLoadTypes as
 * JSON, or sends a signed request with no body when the map is null. A 200 reply goes to
 * parseResponse, which posts one Tracker.ViewState per breakpoint in the reply and then a single
 * Tracker.Callback tagged with getKey() that lists them all.
 */
package com.quaderia.sdk.internal.network.tasks;

import android.app.Activity;
import android.content.Context;

import com.squareup.otto.Bus;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.network.HttpStatusException;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.requests.Tracker;
import com.quaderia.sdk.internal.utils.HttpHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoadMultiPromotionTask extends NetworkRequest {

    private String url;
    /**
     * Maps a breakpoint name to an Integer load type. The keys become the request body and the
     * values pick the ViewState type in parseResponse. Values must be Integer, or the cast there
     * throws ClassCastException.
     */
    public Map breakpointLoadTypes = null;
    /**
     * Held weakly so a queued task does not keep a context alive; either reference may be cleared
     * by the time events are posted.
     */
    private WeakReference contextRef = null;
    /**
     * Stays null when the constructor got a non-Activity context, so listeners of the posted
     * events can receive an empty activity slot.
     */
    private WeakReference activityRef = null;

    private static final HashSet APP_START_DEPENDENCY = new HashSet();
    static {
        APP_START_DEPENDENCY.add(-1L);
    }

    public LoadMultiPromotionTask(String coreUrl, Context context, Map breakpointLoadTypes) {
        super(-2L, APP_START_DEPENDENCY);
        this.url = coreUrl + "/load_multi_promotion";
        this.breakpointLoadTypes = breakpointLoadTypes;

        // With an Activity, the application context becomes contextRef and the Activity is kept
        // separately; any other Context is stored as given.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
                 this.contextRef = new WeakReference(activity.getApplicationContext());
                 this.activityRef = new WeakReference(activity);
        } else {
                 this.contextRef = new WeakReference(context);
        }
    }

    @Override
    public int getPriority() {
        return 500;
    }

    public String getKey(){
        if (breakpointLoadTypes!=null){
            // The suffix comes from the map's hashCode, so maps with equal entries give the same
            // key. For example, a map {"home"→2} gives "load_multi_promotion_" followed by that
            // map's hash. A null map gives the bare prefix, and the same key tags the Callback
            // posted at the end of parseResponse.
            return "load_multi_promotion_".concat(String.valueOf(breakpointLoadTypes.hashCode()));
        } else {
            return "load_multi_promotion";
        }
    }

    @Override
    public Object performRequest() throws HttpStatusException {
        try {
            String postData = null;
            // The body is {"breakpoints":[...]} in key-iteration order; for example, keys "home"
            // and "level" give {"breakpoints":["home","level"]}. Keys must be Strings or the cast
            // below throws.
            if (breakpointLoadTypes != null){
                Set keyset = breakpointLoadTypes.keySet();
                JSONObject  jsonParam = new JSONObject();
                JSONArray jsonBreakpoints = new JSONArray();

                Iterator iterator = keyset.iterator();
                while(iterator.hasNext()){
                    String breakpoint = (String)iterator.next();
                    jsonBreakpoints.put(breakpoint);
                }
                jsonParam.put("breakpoints", jsonBreakpoints);
                postData = jsonParam.toString();
            }

            URL urlo = new URL(url);
            HttpURLConnection connection = HttpHelper.openConnection(urlo, this.createdAt);
            if (postData != null) {
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
                connection.addRequestProperty("Content-Type", "application/json");
                // The signature is computed over the same string that is written below. Headers
                // and signature must be set before connect(), because request properties cannot be
                // changed once connected.
                HttpHelper.signWithPayload(connection, postData);
                connection.connect();

                BufferedOutputStream writer = new BufferedOutputStream(connection.getOutputStream());
                writer.write(postData.getBytes("UTF-8"));
                writer.close();
            } else {
                HttpHelper.sign(connection);
            }
            // Any code other than 200, including 204, returns false without reading the body or
            // posting events.
            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return false;
            }
            // Parsing and event posting run on this task's thread, and parseResponse's boolean
            // becomes the task result.
            return parseResponse(HttpHelper.fetchResponse(connection).body, activityRef, contextRef);


        } catch (MalformedURLException e) {
            // A bad URL and a JSON error both become status -1, and I/O failures become -2. JSON
            // errors can come from building the body or from parseResponse.
            throw new HttpStatusException(-1);
        } catch (IOException e) {
            throw new HttpStatusException(-2);
        } catch (JSONException e) {
            throw new HttpStatusException(-1);
        }
    }


    /**
     * Expects an object with a "breakpoints" object keyed by breakpoint name; if that object is
     * missing, JSONException is thrown before any event is posted. For example,
     * {"breakpoints":{"home":{"promotion":"p"},"menu":5}} posts home with promotion "p" and
     * settings "" (optString default), and menu with both values null.
     */
    private boolean parseResponse(String response, WeakReference activityRef, WeakReference contextRef)
            throws JSONException {

        // A null body returns false and posts nothing, not even the Callback.
        if (response == null) {
            return false;
        }

        List breakpoints = new ArrayList();

        JSONObject root = new JSONObject(response);
        JSONObject objectBreakpoints = root.getJSONObject("breakpoints");
        Iterator breakpointsKeys = objectBreakpoints.keys();
        while (breakpointsKeys.hasNext()) {
            String key = (String)breakpointsKeys.next();
            JSONObject contentPromotion = objectBreakpoints.optJSONObject(key);

             // Breakpoints the server returns but the map does not name get type 1, as do all
             // breakpoints when the map is null.
             int type = 1;
             if (breakpointLoadTypes!=null && breakpointLoadTypes.containsKey(key)){
                 type = ((Integer)breakpointLoadTypes.get(key)).intValue();
             }

            String breakpointSettings = null;
            String promotion = null;
            if(contentPromotion != null){
                promotion = contentPromotion.optString("promotion");
                breakpointSettings = contentPromotion.optString("breakpointSettings");
            }

             breakpoints.add(key);
            Bus bus = BusHolder.getBus();
             bus.post(new Tracker.ViewState(type, contextRef, activityRef, key, breakpointSettings, promotion));
        }

        // Posted after every ViewState, so listeners see the per-breakpoint states first. The list
        // follows the reply's key order, not the request order.
        Bus bus = BusHolder.getBus();
        bus.post(new Tracker.Callback(getKey(), breakpoints, activityRef));

        return true;
    }
}
