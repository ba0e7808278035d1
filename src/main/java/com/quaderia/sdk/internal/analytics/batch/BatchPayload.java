/*
 * Serializable upload body that BatchUploader fills with device, app and build fields and a list
 * of SessionData. toJson turns it into the wire object, and hashCode and equals are both worked
 * out from that JSON text, so two payloads with the same fields and sessions count as the same.
 */
package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.internal.events.SessionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BatchPayload implements Serializable {
	public String deviceId;
	public String appHandle;
	public String buildNumber;
	/**
	 * Private with no setter in this class, so toJson always passes it as null.
	 */
	private String timezone;
	public String platform;
	/**
	 * Private and never set here, so the parameters block in toJson is skipped.
	 */
	private Map parameters;
	public List sessions;

	public final JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("idid", this.deviceId);
			json.put("appHandle", this.appHandle);
			json.put("buildNumber", this.buildNumber);
			json.put("timezone", this.timezone);
			json.put("platform", this.platform);

			if (this.parameters != null) {
				JSONObject event_data_pairs = new JSONObject();
				Iterator event_data_iter = this.parameters.entrySet().iterator();

				while (event_data_iter.hasNext()) {
					Map.Entry entry = (Map.Entry) event_data_iter.next();
					event_data_pairs.put((String) entry.getKey(), entry.getValue());
				}

				json.put("parameters", event_data_pairs);
			}

			if (this.sessions != null) {
				JSONArray sessionsArray = new JSONArray();
				// Each element must be a SessionData, or the cast throws ClassCastException.
				for (Object o : this.sessions) {
					SessionData sessionData = (SessionData) o;
					sessionsArray.put(sessionData.toJson());
				}

				json.put("sessions", sessionsArray);
			}

			return json;
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public final int hashCode() {
		// Hashing the JSON text keeps hashCode consistent with equals, but it rebuilds the whole
		// JSON tree on every call.
		return this.toJson().toString().hashCode();
	}

	/**
	 * Two payloads count as equal when their JSON text matches.
	 */
	@Override
	public final boolean equals(Object o) {
		return o instanceof BatchPayload && ((BatchPayload) o).toJson().toString().equals(this.toJson().toString()) ? true : false;
	}
}
