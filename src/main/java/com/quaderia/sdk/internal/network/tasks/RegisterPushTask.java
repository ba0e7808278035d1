/*
 * Registers a push token with the server by POSTing {"token": ...} to coreUrl plus
 * "/register_push", after the request tagged -1L (AppStartTask). Only a 204 reply counts as
 * success; it then posts PushRegisteredEvent with the token, which GcmRegistrationListener
 * compares with GCM.ID before setting GCM.registered. Any other status has its code and body
 * reported through AnalyticsEvents.trackMessage and becomes HttpStatusException(3). I/O failures
 * are reported with trackException and become -2, and a failure to build the JSON becomes -1.
 */
package com.quaderia.sdk.internal.network.tasks;

import com.quaderia.sdk.internal.analytics.AnalyticsEvents;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.network.HttpStatusException;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.requests.PushEvents;
import com.quaderia.sdk.internal.utils.HttpHelper;
import com.quaderia.sdk.internal.utils.HttpResponse;
import com.quaderia.sdk.internal.utils.UrlProvider;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegisterPushTask extends NetworkRequest {

	private final String token;
	private final String registerUrl;
	
	private final static HashSet<Long> APP_START_DEPENDENCY;
	
	static {
		APP_START_DEPENDENCY = new HashSet<Long>();
		APP_START_DEPENDENCY.add(-1L);
	}
	
	public RegisterPushTask(String token) {
		// -2L differs from the -1L used by AppStartTask and RecommendedAppsBadgeTask, whose
		// completion this task waits on.
		super(-2L, APP_START_DEPENDENCY);
		
		this.token = token;
		registerUrl = UrlProvider.getInstance().coreUrl + "/register_push";
	}

	@Override
	public final int getPriority() {
		// Higher number than the 500 used by the other two tasks.
		return 1500;
	}

	@Override
	public final Object performRequest() throws HttpStatusException {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("token", token);
		} catch (JSONException e) {
			AnalyticsEvents.trackException("__/error/json", token, e);
			
			new StringBuilder().append("Failed to create output JSON: ").append(e.getMessage());
			throw new HttpStatusException(-1);
		}

		HttpURLConnection connection = null;
		BufferedOutputStream out = null;
		try {
			URL url = new URL(registerUrl);

			// Uses the inherited createdAt value, whereas the other tasks pass the current time.
			connection = HttpHelper.openConnection(url, createdAt);

			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.setRequestMethod("POST");
			connection.addRequestProperty("Content-Type", "application/json");

			String payload = jsonObj.toString();
			
			// Signing happens before connect(), while request headers can still be set.
			HttpHelper.signWithPayload(connection, payload);
			
			connection.connect();

			out = new BufferedOutputStream(connection.getOutputStream());

			out.write(payload.getBytes("UTF-8"));
	        out.close();
			
			int responseStatus = connection.getResponseCode();
			// Only 204 is success, so even a 200 reply is tracked as an error and thrown as code
			// 3.
			if (responseStatus != HttpURLConnection.HTTP_NO_CONTENT) {
				// The body is read only to attach it to the analytics message.
				HttpResponse response = HttpHelper.fetchResponse(connection);
				AnalyticsEvents.trackMessage("__/error/gcm/register", token, String.valueOf(responseStatus), response.body);
				
				throw new HttpStatusException(3);
			} else {
				// The token is posted so that GcmRegistrationListener can compare it with the
				// stored GCM.ID.
				BusHolder.getBus().post(new PushEvents.PushRegisteredEvent(token));
			}
		} catch (IOException e) {
			AnalyticsEvents.trackException("__/error/gcm/register", token, e);
			
			throw new HttpStatusException(-2);
		} finally {
			// Both resources are released on every path; after the normal close above, closing
			// again is harmless.
			try {
				if (out != null) {
					out.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (IOException ex) {
				// ignore close exceptions
			}
		}

		return null;
	}
}
