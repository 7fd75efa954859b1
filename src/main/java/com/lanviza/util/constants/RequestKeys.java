package com.lanviza.util.constants;

/**
 * Request field names.
 */
public class RequestKeys {
    public static final String SDK_VERSION = "sdkVersion";
}
