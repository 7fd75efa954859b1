package com.lanviza.util.text;

public class ListJoiner {

    /**
     * Trims the text; null becomes "".
     */
    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        return text.trim();
    }

    /**
     * Returns at most max characters from start on; null becomes "".
     */
    public static String truncate(String text, int start, int max) {
        if (text == null) {
            return "";
        }
        int begin = Math.min(start, text.length());
        return text.substring(begin, Math.min(text.length(), begin + max));
    }
}
