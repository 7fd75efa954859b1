package com.lanviza.library.http;

/**
 * Callbacks of one request made through {@link AsyncHttpClient}; all run on the main looper. Every method does
 * nothing here, so a subclass overrides only what it needs.
 */
public class ResponseHandler {

    public ResponseHandler() {
    }

    /**
     * Called before the request is sent.
     */
    public void onStart() {
    }

    /**
     * Called with the response body when the server answers with a 2xx status.
     */
    public void onSuccess(String response) {
    }

    /**
     * Called when the request cannot be sent or the server answers with another status; the
     * response body is null when there was none.
     */
    public void onFailure(Throwable error, String response) {
    }

    /**
     * Called last, after onSuccess or onFailure.
     */
    public void onFinish() {
    }
}
