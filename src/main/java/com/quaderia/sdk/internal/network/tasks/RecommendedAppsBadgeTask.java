/*
 * Posts the set of tracking ids to coreUrl plus "/recommended_apps_badge" and publishes the
 * server's answer on the bus. It declares a dependency on -1L, the value AppStartTask passes to
 * its superclass. The body is a signed JSON object whose optional "trackingList" array holds the
 * ids. On a 200 reply the body is parsed, notifySucceeded is called and a Tracker.JsonPayload
 * wrapping the parsed object is posted. JSON errors become HttpStatusException(3) and I/O errors
 * -2, and the method returns null on every path that doesn't throw.
 */
package com.quaderia.sdk.internal.network.tasks;

import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.network.HttpStatusException;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.requests.Tracker;
import com.quaderia.sdk.internal.utils.HttpHelper;
import com.quaderia.sdk.internal.utils.HttpResponse;
import com.quaderia.sdk.internal.utils.UrlProvider;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecommendedAppsBadgeTask extends NetworkRequest {

	private Set trackingIds;
	private String badgeUrl;
	/**
	 * Shared by every instance; holds the single value -1L.
	 */
	private static final HashSet APP_START_DEPENDENCY = new HashSet();

	static {
		APP_START_DEPENDENCY.add(-1L);
	}

	public RecommendedAppsBadgeTask(Set trackingIds) {
		super(-1L, APP_START_DEPENDENCY);
		this.trackingIds = trackingIds;
		this.badgeUrl = (UrlProvider.getInstance().coreUrl + "/recommended_apps_badge");
	}

	@Override
	public final int getPriority() {
		return 500;
	}

	@Override
	public final Object performRequest() throws HttpStatusException {
		HttpURLConnection conn = null;
		HttpResponse response;
		try {
			URL url = new URL(this.badgeUrl);
			conn = HttpHelper.openConnection(url, Long.valueOf(System.currentTimeMillis()));
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			JSONObject requestJson = new JSONObject();
			// With a null set the body is just an empty JSON object; each element is cast to
			// String, so a non-String element throws ClassCastException.
			if (this.trackingIds != null) {
				JSONArray trackers = new JSONArray();
				for (Object t : this.trackingIds) {
					trackers.put((String) t);
				}
				requestJson.put("trackingList", trackers);
			}
			String payload = requestJson.toString();
			HttpHelper.signWithPayload(conn, payload);
			conn.connect();
			
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
			// requestJson is unchanged since the payload was built, so this produces the same
			// string that was signed.
			writer.write(requestJson.toString());
			writer.close();
			
			response = HttpHelper.fetchResponse(conn);
			if (response.statusCode == HttpURLConnection.HTTP_OK) {
				// Parsing comes first: a malformed body throws JSONException, so notifySucceeded
				// and the bus post are skipped and code 3 is thrown.
				JSONObject responseObj = new JSONObject(response.body);
				
				// Success is reported before subscribers receive the payload.
				notifySucceeded();
				BusHolder.getBus().post(new Tracker.JsonPayload(responseObj));
			}
		} catch (JSONException e) {
			throw new HttpStatusException(3);
		} catch (IOException ex) {
			throw new HttpStatusException(-2);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return null;
	}
}
