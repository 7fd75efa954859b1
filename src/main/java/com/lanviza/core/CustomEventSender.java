package com.lanviza.core;

import com.lanviza.events.GenericEvent;
import com.lanviza.queue.EventQueue;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Queues the app's custom events (type 12) with the current session tag.
 */
public class CustomEventSender {

    private EventQueue eventQueue;
    private String tag;

    public void setEventQueue(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Dropped while no session was started, because there is no queue yet.
     */
    public void sendWithProperties(String name, Map<String, String> properties) {
        EventQueue queue = eventQueue;
        if (queue == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>(3);
        data.put("name", name);
        data.put("tag", tag);
        data.put("properties", properties != null ? new JSONObject(properties) : new JSONObject());
        queue.enqueue(new GenericEvent(12, data));
    }
}
