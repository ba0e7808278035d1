/*
 * Serializes a session (id, start and end times and its events) to a JSON object, delegating each
 * event to Event.toJson.
 */
package com.quaderia.sdk.internal.events;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionData implements Serializable {

    public String sessionId;

    public long endTime;
    public long startTime;

    /**
     * Raw list; each element must be an Event, or toJson throws ClassCastException.
     */
    public List events;

    public final JSONObject toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("sessionId", this.sessionId);
            object.put("start", this.startTime);
            object.put("end", this.endTime);

            // A null list omits the "events" key, while an empty list writes an empty array; start
            // and end are written as the raw long values.
            if (this.events != null) {
                JSONArray eventArray = new JSONArray();
                Iterator iterator = this.events.iterator();

                while (iterator.hasNext()) {
                    Event event = (Event) iterator.next();
                    eventArray.put(event.toJson());
                }

                object.put("events", eventArray);
            }

            return object;
        } catch (JSONException e) {
            return null;
        }
    }
}
