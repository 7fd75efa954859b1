/*
 * Wraps org.json's JSONObject so that put never throws a checked exception, which lets calls be
 * chained without try blocks. Each put passes the value to the superclass and swallows any
 * JSONException. The object is returned either way, so the caller cannot tell whether the value
 * was stored.
 */
package com.lanviza.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject whose put methods do not throw; a value JSONObject refuses (such as NaN) is left out.
 */
public class JsonObject extends JSONObject {

    public JsonObject() {
        super();
    }

    /**
     * Parsing still throws JSONException on malformed text; only the put methods are quiet.
     */
    public JsonObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JsonObject put(String name, boolean value) {
        try {
            super.put(name, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public JsonObject put(String name, double value) {
        try {
            super.put(name, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public JsonObject put(String name, int value) {
        try {
            super.put(name, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public JsonObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException ignored) {
        }
        return this;
    }
}
