package com.lanviza;

/**
 * Kinds of user interaction an app may add by hand; kind is the code sent in the event.
 */
public enum UserInteractionKind {
    PRESS(1),
    LONG_PRESS(8),
    DOUBLE_PRESS(9);

    public final int kind;

    UserInteractionKind(int kind) {
        this.kind = kind;
    }
}
