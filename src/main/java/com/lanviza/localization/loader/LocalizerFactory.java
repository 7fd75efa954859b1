package com.lanviza.localization.loader;

import android.content.Context;

import com.lanviza.localization.text.Localizer;

/**
 * Creates the Localizer of the SDK's screens. The SDK ships no translations, so each text is its
 * English default.
 */
public class LocalizerFactory {

    public static Localizer create(Context context) {
        return defaultText -> defaultText;
    }
}
