package com.lanviza;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * What the user entered in the feedback form: text, email, the screenshot and the attributes that
 * are sent with it. The timestamp is in seconds since the session start.
 */
public class FeedbackContent {

    private final String text;
    private final String email;
    private final float timestamp;
    private final Bitmap bitmap;
    private final Map<String, String> attributes;

    public FeedbackContent(String text, String email, float timestamp, Bitmap bitmap) {
        this(text, email, timestamp, bitmap, new HashMap<String, String>());
    }

    public FeedbackContent(String text, String email, float timestamp, Bitmap bitmap, Map<String, String> attributes) {
        this.text = text;
        this.email = email;
        this.timestamp = timestamp;
        this.bitmap = bitmap;
        this.attributes = attributes;
    }

    public String getText() {
        return text;
    }

    public String getEmail() {
        return email;
    }

    public float getTimestamp() {
        return timestamp;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
