package com.lanviza.events;

import android.util.Base64;

/**
 * Log line with an encrypted message (type 4); the message bytes are sent Base64 encoded.
 */
public class EncryptedLogEvent extends BaseEvent {

    public EncryptedLogEvent(double timestamp, String priority, String tag, byte[] message) {
        super(4);
        putData("timestamp", timestamp);
        putData("priority", priority);
        putData("tag", tag);
        putData("message", Base64.encodeToString(message, Base64.NO_WRAP));
    }
}
