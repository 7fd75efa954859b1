package com.lanviza.util.constants;

/**
 * English texts of the shake prompt; the Localizer uses them as lookup keys and defaults.
 */
public class StringKeys {
    public static final String SHAKE_DIALOG_TITLE = "Send feedback";
    public static final String SHAKE_DIALOG_MESSAGE = "Do you want to send feedback about this app?";
}
