package com.lanviza.events;

import android.util.Log;

import com.lanviza.SdkInfo;
import com.lanviza.session.log.Logger;

/**
 * SDK message (type 5): a log line of the SDK itself, sent with the session.
 */
public class Event extends BaseEvent {

    public enum Level {
        V, D, I, W, E
    }

    /**
     * Writes the capture code's log lines to logcat only.
     */
    public static final Logger SCREENSHOT = new Logger() {
        @Override
        public void log(Level level, String message) {
            Log.println(priorityOf(level), SdkInfo.sdkName, message);
        }
    };

    public Event(Level level, String message) {
        super(5);
        putData("level", level.name());
        putData("message", message);
    }

    private static int priorityOf(Level level) {
        switch (level) {
            case V:
                return Log.VERBOSE;
            case D:
                return Log.DEBUG;
            case W:
                return Log.WARN;
            case E:
                return Log.ERROR;
            case I:
            default:
                return Log.INFO;
        }
    }
}
