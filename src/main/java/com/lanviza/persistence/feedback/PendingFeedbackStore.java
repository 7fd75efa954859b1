/*
 * Holds entries in one static list shared by every caller: save appends an entry and returns it,
 * Entry.delete removes that same object, and countPending counts entries whose session key
 * matches, with every access locked on the list.
 */
package com.lanviza.persistence.feedback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Feedback uploads that failed and wait for their retry, kept in memory per session key. An
 * entry is deleted once its upload succeeds.
 */
public class PendingFeedbackStore {

    private static final List<Entry> entries = new ArrayList<Entry>();

    public static class Entry {
        private final HashMap<String, String> fields;
        private final byte[] screenshot;
        private final String sessionKey;

        private Entry(HashMap<String, String> fields, byte[] screenshot, String sessionKey) {
            this.fields = fields;
            this.screenshot = screenshot;
            this.sessionKey = sessionKey;
        }

        public void delete() {
            synchronized (entries) {
                // Entry does not override equals, so removal matches by identity; deleting an
                // entry already removed changes nothing, and an equal-looking entry saved
                // separately stays.
                entries.remove(this);
            }
        }
    }

    public static Entry save(HashMap<String, String> fields, byte[] screenshot, String sessionKey) {
        Entry entry = new Entry(fields, screenshot, sessionKey);
        synchronized (entries) {
            entries.add(entry);
        }
        return entry;
    }

    public static int countPending(String sessionKey) {
        int count = 0;
        synchronized (entries) {
            for (Entry entry : entries) {
                // Objects.equals lets a null key count the entries that were saved with a null
                // key.
                if (Objects.equals(entry.sessionKey, sessionKey)) {
                    count++;
                }
            }
        }
        return count;
    }
}
