package com.lanviza.events;

import org.json.JSONObject;

import java.util.Map;

/**
 * Event of the given type whose data are the entries of a map.
 */
public class GenericEvent extends BaseEvent {

    public GenericEvent(int type, Map<String, ?> data) {
        super(type);
        setData(new JSONObject(data));
    }
}
