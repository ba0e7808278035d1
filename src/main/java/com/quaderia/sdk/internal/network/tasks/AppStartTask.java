/*
 * Sends the app-start request: performRequest builds a signed JSON POST to coreUrl plus
 * "/app_start" carrying whichever device identifiers are known. On a 200 reply it hands any
 * "signature" value to SdkCore.postTask and returns the "idid" string. JSON problems and error
 * responses become HttpStatusException(3), and I/O failures become HttpStatusException(-2). The
 * -1L given to the superclass is the value that RecommendedAppsBadgeTask and RegisterPushTask put
 * in their dependency sets, while this task passes null and names none.
 */
package com.quaderia.sdk.internal.network.tasks;

import android.util.Log;

import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.network.HttpStatusException;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.utils.HttpHelper;
import com.quaderia.sdk.internal.utils.HttpResponse;
import com.quaderia.sdk.internal.utils.ResponseException;
import com.quaderia.sdk.internal.utils.SdkDataProvider;
import com.quaderia.sdk.internal.utils.UrlProvider;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppStartTask extends NetworkRequest {
	
	private String appStartUrl;
	private String sessionId;
	private String androidId;
	private final String idfa;
	private final boolean limitAdTracking;
	private String macAddress;
	private boolean rooted;

	public AppStartTask(String idfa, boolean limitAdTracking, String androidId, String macAddress, String sessionId, boolean rooted) {
		// Passing null for the dependency set means this task waits on no other request.
		super(-1L, null);
		this.sessionId = sessionId;
		this.androidId = androidId;
		this.idfa = idfa;
		this.limitAdTracking = limitAdTracking;
		this.macAddress = macAddress;
		this.rooted = rooted;
		appStartUrl = UrlProvider.getInstance().coreUrl + "/app_start";
	}

	@Override
	public final int getPriority() {
		// Same priority as RecommendedAppsBadgeTask; RegisterPushTask uses 1500.
		return 500;
	}

	@Override
	public final Object performRequest() throws HttpStatusException {
		HttpURLConnection conn = null;
		BufferedWriter writer = null;
		try {
			URL url = new URL(appStartUrl);
			conn = HttpHelper.createConnection(url, Long.valueOf(System.currentTimeMillis()));
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			JSONObject requestJson = new JSONObject();
			// A known idid goes both into the X-Quaderia-Idid header and the body; if none is
			// stored yet, both are omitted.
			String idid = SdkDataProvider.getInstance().getIdid();
			if (idid != null) {
				conn.setRequestProperty("X-Quaderia-Idid", idid);
				requestJson.put("idid", idid);
			}
			if (sessionId != null) {
				conn.setRequestProperty("X-Quaderia-Session", sessionId);
			}
			if (androidId != null) {
				requestJson.put("andid", androidId);
			}
			// A blank MAC such as "  " trims to empty and is left out of the body.
			if (macAddress != null && !macAddress.trim().isEmpty()) {
				requestJson.put("mac", macAddress);
			}
			if (idfa != null) {
				requestJson.put("idfa", idfa);
				// "useIdfa" carries the limitAdTracking flag exactly as passed, and only when an
				// idfa is present.
				requestJson.put("useIdfa", limitAdTracking);
			}
			requestJson.put("rooted", rooted);
			String payload = requestJson.toString();
			// The signature covers this exact string, so the body written below must be the same
			// payload.
			HttpHelper.signWithPayload(conn, payload);
			conn.connect();
			
			writer = new BufferedWriter(
					new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
			writer.write(payload);
			// Closing flushes the body before fetchResponse reads the reply; the second close in
			// finally is then caught and ignored.
			writer.close();
			HttpResponse response = HttpHelper.fetchResponse(conn);
			if (response.statusCode == HttpURLConnection.HTTP_OK) {
				JSONObject responseJson = new JSONObject(response.body);
				if (responseJson.has("signature")) {
					SdkCore.getInstance().postTask(responseJson.getString("signature"));
				}
				// A 200 reply without idid returns null.
				if (responseJson.has("idid")) {
					String ididStr = responseJson.getString("idid");
					return ididStr;
				}
			}
		} catch (JSONException e) {
			throw new HttpStatusException(3);
		} catch (ResponseException ex) {
			// The response can be null here; only 400 and 401 get a specific log message, and
			// every case ends in code 3.
			if (ex.response != null) {
				if (ex.response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
					Log.e("Xplode.StartApp", "======= XPLODE ERROR =======");
					Log.e("Xplode.StartApp", "You have used an AppHandle and AppSecret for an iOS app! Please use Android application AppHandle and AppSecret or Xplode WILL NOT work!");
				} else if (ex.response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					Log.e("Xplode.StartApp", "======= XPLODE ERROR =======");
					Log.e("Xplode.StartApp", "Your Xplode AppHandle or AppSecret is not valid. Please verify that your AppHandle and AppSecret are correct!");
				}
			}
			throw new HttpStatusException(3);
		} catch (IOException ex) {
			// Covers a bad URL, connection and write failures alike.
			throw new HttpStatusException(-2);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Reached when fetchResponse returns a status other than 200 without throwing.
		return null;
	}
}
