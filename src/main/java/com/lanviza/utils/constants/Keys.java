package com.lanviza.utils.constants;

/**
 * Keys of the start reply that carry a new build's app token and server URL.
 */
public class Keys {
    public static final String APP_TOKEN = "appToken";
    public static final String SERVER_URL = "serverUrl";
}
