package com.lanviza.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One session event: its type, the time it was created (epoch ms), an optional offset in whole
 * seconds from the session start, and its data.
 */
public class BaseEvent {

    private final int type;
    private final long time;
    private Long timeOffset;
    private JSONObject data = new JSONObject();

    public BaseEvent(int type) {
        this.type = type;
        this.time = System.currentTimeMillis();
    }

    protected void setData(JSONObject data) {
        this.data = data;
    }

    public void setTimeOffset(long seconds) {
        this.timeOffset = seconds;
    }

    /**
     * {type, time, timeOffset?, data}
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("time", time);
            if (timeOffset != null) {
                json.put("timeOffset", timeOffset.longValue());
            }
            json.put("data", data);
        } catch (JSONException ignored) {
            // keys are never null and the values are finite
        }
        return json;
    }

    /**
     * Puts a value into the data; used by the events that build their data from fields.
     */
    protected void putData(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException ignored) {
            // a non-finite number is left out
        }
    }
}
