/*
 * Makes a new ApiClient for the given base URL on every call.
 */
package com.lanviza.network;

public class ApiClientFactory {

    public ApiClientFactory() {
    }
    
    public ApiClient createClient(String baseUrl) {
        return new ApiClient(baseUrl);
    }
}
