package com.lanviza.localization.loader;

import android.content.Context;
import android.content.res.Resources;

import com.lanviza.localization.text.Localizer;

import java.util.Locale;

/**
 * Creates the Localizer of the SDK's screens. The SDK ships no resources, so translations come
 * from the host app: a string resource named "lanviza_" plus the English text in lower case with
 * every run of other characters replaced by "_", none at either end ("Sending feedback..." ->
 * lanviza_sending_feedback).
 */
public class LocalizerFactory {

    private static final String PREFIX = "lanviza_";

    public static Localizer create(Context context) {
        return new ResourceLocalizer(context.getApplicationContext());
    }

    private static class ResourceLocalizer implements Localizer {
        private final Context context;

        ResourceLocalizer(Context context) {
            this.context = context;
        }

        @Override
        public String getString(String defaultText) {
            if (defaultText == null) {
                return null;
            }
            String name = PREFIX + defaultText.toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
            Resources resources = context.getResources();
            // Looked up on every call, so a change of the app's language is followed.
            int id = resources.getIdentifier(name, "string", context.getPackageName());
            if (id == 0) {
                return defaultText;
            }
            try {
                return resources.getString(id);
            } catch (Resources.NotFoundException e) {
                return defaultText;
            }
        }
    }
}
