/*
 * Builds one event as a JSON object of integer values, with the id stored like any other key, and
 * gives HiView.report its text; putInt returns the event so parameters can be chained after the
 * constructor.
 */
package com.huawei.hiviewx;

import org.json.JSONException;
import org.json.JSONObject;

/** An event with an id and integer parameters, reported through HiView.report. */
public class HiEvent {
    private static final String KEY_EVENT_ID = "eventId";

    /**
     * Holds the id and all parameters together, so putInt("eventId", n) replaces the id.
     */
    private final JSONObject mContent = new JSONObject();

    /**
     * HiEvent
     *
     * @param eventId event id
     */
    public HiEvent(int eventId) {
        putInt(KEY_EVENT_ID, eventId);
    }

    /**
     * Sets an integer parameter; a later value for the same key replaces the earlier one.
     *
     * @param key key
     * @param value value
     * @return this event
     */
    public HiEvent putInt(String key, int value) {
        try {
            mContent.put(key, value);
        } catch (JSONException e) {
            // only a null key is refused; the parameter is left out
        }
        return this;
    }

    /**
     * Text form written to the service, e.g. {"eventId":906001001,"ERRORTYPE":2}.
     *
     * @return JSON text
     */
    String toJson() {
        return mContent.toString();
    }
}
