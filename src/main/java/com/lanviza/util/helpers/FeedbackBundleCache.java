package com.lanviza.util.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a feedback bundle from ShakeFeedbackManager to ProvideFeedbackActivity, which gets only
 * its id through the intent. The map is kept as given, not copied.
 */
public class FeedbackBundleCache {

    private static final FeedbackBundleCache INSTANCE = new FeedbackBundleCache();

    private final Map<Integer, HashMap<String, Object>> bundles = new HashMap<Integer, HashMap<String, Object>>();
    private int nextId = 1;

    public static FeedbackBundleCache getInstance() {
        return INSTANCE;
    }

    public synchronized Integer put(HashMap<String, Object> bundle) {
        Integer id = nextId++;
        bundles.put(id, bundle);
        return id;
    }

    public synchronized HashMap<String, Object> get(Integer id) {
        return bundles.get(id);
    }

    public synchronized void remove(Integer id) {
        if (id != null) {
            bundles.remove(id);
        }
    }
}
