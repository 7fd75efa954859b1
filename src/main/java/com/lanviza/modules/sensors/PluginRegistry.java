/*
 * Detects frameworks by checking whether a marker class for each can be loaded through this
 * class's loader. The list is built on the first call and cached per instance. It is returned as a
 * fresh copy, so callers cannot change the cache.
 */
package com.lanviza.modules.sensors;

import com.lanviza.util.constants.ClassNames;

import java.util.ArrayList;
import java.util.List;

/**
 * Names the cross-platform frameworks present in the app, sent as "plugins" in the start request.
 */
public class PluginRegistry {

    private static final String[][] PLUGINS = {
            {"unity", ClassNames.UNITY_PLAYER},
            {"flutter", ClassNames.LANVIZA_FLUTTER_PLUGIN},
            {"react-native", "com.facebook.react.ReactInstanceManager"},
            {"cordova", "org.apache.cordova.CordovaWebView"},
            {"xamarin", "mono.MonoPackageManager"},
    };

    private List<String> names;

    public synchronized List<String> getPluginNames() {
        if (names == null) {
            names = new ArrayList<>();
            for (String[] plugin : PLUGINS) {
                if (isPresent(plugin[1])) {
                    names.add(plugin[0]);
                }
            }
        }
        return new ArrayList<>(names);
    }

    private static boolean isPresent(String className) {
        try {
            // With initialize set to false the class is only looked up and no static initializer
            // runs; a LinkageError also counts as absent.
            Class.forName(className, false, PluginRegistry.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
