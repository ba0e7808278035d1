/*
 * Holds one analytics event (a millisecond timestamp, a name, a session id and an optional
 * parameter map) and renders it as a JSON object. toString returns that same JSON text, and the
 * class is Serializable.
 */
package com.quaderia.sdk.internal.events;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Event implements Serializable {

    public long timestamp;
    public String name;
    /**
     * Set by EventDispatchTask from the current session just before the event is wrapped and
     * queued.
     */
    public String sessionId;
    /**
     * Raw map, stored by reference rather than copied, so changes the caller makes before toJson
     * runs show up in the output.
     */
    private Map parameters;

    public Event(long pTimestamp, String pName, Map pParams) {
        this.timestamp = pTimestamp;
        this.name = pName;
        this.parameters = pParams;
    }

    public Event() {

    }

    public final JSONObject toJson() {
        try {
            JSONObject object = new JSONObject();
            Date date = new Date(this.timestamp);

            // Formats in the default time zone; timestamp 0 in a UTC zone gives
            // "1970-01-01T00:00:00.000+0000".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
            object.put("time", sdf.format(date));

            object.put("name", this.name);

            // A null map omits the "parameters" key, while an empty map writes an empty object.
            // Every key must be a String, or the cast below throws ClassCastException, which is
            // not caught here.
            if (this.parameters != null) {
                JSONObject nested = new JSONObject();

                for (Object entry1 : this.parameters.entrySet()) {
                    Map.Entry entry = (Map.Entry) entry1;
                    nested.put((String) entry.getKey(), entry.getValue());
                }

                object.put("parameters", nested);
            }

            return object;
        } catch (JSONException e) {
            // Returns null when org.json rejects a value, for example a NaN or infinite Double
            // parameter, so callers of toJson must handle null.
            return null;
        }
    }

    @Override
    public final String toString() {
        return this.toJson().toString();
    }
}
