package com.lanviza;

/**
 * Name of the SDK, used as the log tag everywhere.
 */
public class SdkInfo {
    public static final String sdkName = "LanviZa";
}
