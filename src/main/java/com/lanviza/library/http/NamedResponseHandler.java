/*
 * Logs the named request's outcome under the SDK's log tag: the response body at debug level on
 * success, and the body with the error at warning level on failure.
 */
package com.lanviza.library.http;

import android.util.Log;

import com.lanviza.SdkInfo;

/**
 * Response handler that only logs the outcome of the named request.
 */
public class NamedResponseHandler extends ResponseHandler {

    private final String name;

    public NamedResponseHandler(String name) {
        this.name = name;
    }

    @Override
    public void onSuccess(String response) {
        Log.d(SdkInfo.sdkName, name + " succeeded: " + response);
    }

    @Override
    public void onFailure(Throwable error, String response) {
        Log.w(SdkInfo.sdkName, name + " failed: " + response, error);
    }
}
