package com.lanviza.localization.text;

/**
 * Text lookup of the SDK's screens: the English text serves as both key and fallback.
 */
public interface Localizer {

    /**
     * Returns the text in the app's language, or defaultText when there is no translation.
     */
    String getString(String defaultText);
}
