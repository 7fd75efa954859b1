/*
 * Turns each API call into an HTTP POST to the configured base URL, with the endpoint named by a
 * "method" query parameter, and uses a fresh AsyncHttpClient for every request so no client
 * settings carry over between calls. Most calls send form parameters through sendWithTimeout,
 * which sets a timeout only when one is given. Session data takes a separate path: it is gzipped
 * into a JSON body and, if that step throws, resent to the same URL as form fields. Image and
 * binary uploads move the caller's map into the query string and send raw bytes with a 10 s
 * timeout. The only state shared between calls is baseUrl.
 */
package com.lanviza.network;

import android.net.Uri;
import android.util.Log;

import com.lanviza.SdkInfo;
import com.lanviza.core.ServerConfig;
import com.lanviza.library.http.AsyncHttpClient;
import com.lanviza.library.http.HttpParams;
import com.lanviza.library.http.ResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Sends SDK data to endpoints under one base URL; each call builds a new request object.
 */
public class ApiClient {

    /**
     * Used only by the image and binary uploads; session start uses 30000 ms, and other form posts
     * keep the client's own default.
     */
    private static final int DEFAULT_TIMEOUT_MS = 10000;
    public final String baseUrl;

    private static final String KEY_BUILD = "build";
    private static final String KEY_SESSION_TOKEN = "sessionToken";
    private static final String KEY_DATA = "data";

    public static final int CODE_VERSION = 2;
    public static final int CODE_SESSION = 100;
    public static final int CODE_UPLOAD_IMAGE = 101;
    public static final int CODE_FEEDBACK = 107;
    public static final int CODE_FILE = 119;
    public static final int CODE_UPLOAD_LOG = 122;
    
    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * For base B and method M this gives "B?method=M"; a base that already holds a query would end
     * up with a second "?".
     */
    private String url(String method) {
        return baseUrl + "?method=" + method;
    }

    /**
     * Values are concatenated without URL encoding, so build and token must already be query-safe.
     */
    private static String url(String baseUrl, String method, String build, String sessionToken) {
        return baseUrl + "?method=" + method + "&" + KEY_BUILD + "=" + build + "&" + KEY_SESSION_TOKEN + "=" + sessionToken;
    }
    
    /**
     * Passes false for the extra flag and null for the timeout, so the client default applies.
     */
    private void send(String method, HttpParams params, ResponseHandler callback) {
        sendWithTimeout(method, params, false, callback, null);
    }

    private void send(String method, HttpParams params, boolean flag, ResponseHandler callback) {
        sendWithTimeout(method, params, flag, callback, null);
    }

    /**
     * A null timeoutMs leaves the client's own timeout in place, and because the client is new on
     * each call, a timeout set here affects only this request.
     */
    private void sendWithTimeout(String method, HttpParams params, boolean flag, ResponseHandler callback, Integer timeoutMs) {
        AsyncHttpClient client = new AsyncHttpClient();
        if (timeoutMs != null) {
            client.setTimeout(timeoutMs);
        }
        client.post(url(method), params, flag, callback);
    }

    private void send(String url, byte[] data, ResponseHandler callback) {
        send(url, data, false, callback);
    }

    /**
     * Unlike the sends above, this one takes a full URL (sendWithFallback builds it with the
     * method and the query).
     */
    private void send(String url, byte[] data, boolean zipped, ResponseHandler callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.postBody(null, url, data, "application/json", zipped, callback);
    }

    private void postMethod(String method, HttpParams params, ResponseHandler callback) {
        // Writes into the caller's params object, replacing any "method" entry already there, so
        // the object carries that key after the call.
        params.put("method", method);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(baseUrl, params, callback);
    }

    /**
     * Tries a gzipped JSON body first; if encoding fails, sends the same data as plain form
     * parameters.
     */
    private void sendWithFallback(String build, String sessionToken, String data, ResponseHandler callback, String url) {
        // Both the UTF-8 conversion and the gzip step land in the catch below; catching Throwable
        // also covers errors such as running out of memory on a large payload.
        try {
            byte[] zipped = gzip(data.getBytes("UTF-8"));
            send(url, zipped, true, callback);
        } catch (Throwable t) {
            // In this fallback, build and token are sent twice: in the URL query and again in the
            // form body.
            HttpParams params = new HttpParams();
            params.put(KEY_BUILD, build);
            params.put(KEY_SESSION_TOKEN, sessionToken);
            params.put(KEY_DATA, data);
            // Posts to the same full URL, with the flag set to true, whereas the form sends above
            // pass false.
            new AsyncHttpClient().post(url, params, true, callback);
        }
    }

    private byte[] gzip(byte[] data) throws IOException {
        // The data length is only an initial buffer size; the stream grows as needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length);
        GZIPOutputStream gz = new GZIPOutputStream(bytes);
        gz.write(data);
        // close finishes the gzip trailer, which must happen before the bytes are read out.
        gz.close();
        byte[] zipped = bytes.toByteArray();
        bytes.close();
        return zipped;
    }

    public void sendStartSession(HttpParams params, ResponseHandler callback) {
        // Uses a 30 second timeout instead of the client default.
        sendWithTimeout(ServerConfig.EndpointPaths.START_SESSION, params, false, callback, 30000);
    }

    public void sendEvents(HttpParams params, ResponseHandler callback) {
        send(ServerConfig.EndpointPaths.EVENTS, params, callback);
    }

    public void sendCrashLog(HttpParams params, ResponseHandler callback) {
        send(ServerConfig.EndpointPaths.CRASH_LOG, params, callback);
    }

    /**
     * Build and token are placed in the URL without encoding, under the rule stated for url(...).
     */
    public void sendSessionData(String build, String sessionToken, String data, ResponseHandler callback) {
        sendWithFallback(build, sessionToken, data, callback, url(baseUrl, ServerConfig.EndpointPaths.SESSION_DATA, build, sessionToken));
    }

    /**
     * Same as sendSessionData, but sends to a caller-given base URL instead of this client's.
     */
    public void sendSessionDataTo(String build, String sessionToken, String baseUrl, String data, ResponseHandler callback) {
        // The given base URL applies to this call only; the baseUrl field is left unchanged.
        sendWithFallback(build, sessionToken, data, callback, url(baseUrl, ServerConfig.EndpointPaths.SESSION_DATA, build, sessionToken));
    }

    public void sendSessionInfo(HttpParams params, ResponseHandler callback) {
        send(ServerConfig.EndpointPaths.SESSION_INFO, params, callback);
    }

    /**
     * Token and data become form fields for the raw endpoint. Because sendRaw is protected, a
     * subclass can override it to change where raw data goes.
     */
    public void sendRawData(String data, String sessionToken, ResponseHandler callback) {
        HttpParams params = new HttpParams();
        params.put(KEY_SESSION_TOKEN, sessionToken);
        params.put(KEY_DATA, data);
        sendRaw(params, callback);
    }

    protected void sendRaw(HttpParams params, ResponseHandler callback) {
        send(ServerConfig.EndpointPaths.RAW, params, callback);
    }

    /**
     * Each map entry becomes a URL-encoded query parameter; the image bytes form the body.
     */
    public void uploadJpeg(Map<String, String> params, byte[] data, ResponseHandler callback) {
        // The URL starts as baseUrl plus "?method=..." and each entry is then appended with
        // encoding; for example key "name" with value "a b" adds "&name=a%20b".
        Uri.Builder uriBuilder = Uri.parse(url(ServerConfig.EndpointPaths.UPLOAD_IMAGE)).buildUpon();

        // Parameters appear in the map's keySet order, so their order in the URL depends on the
        // Map implementation the caller passes.
        for (String key : params.keySet()) {
            uriBuilder.appendQueryParameter(key, params.get(key));
        }

        String uri = uriBuilder.toString();

        // Uses a new client with the 10000 ms timeout; the null first argument to postBody matches
        // the JSON body send.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(DEFAULT_TIMEOUT_MS);
        client.postBody(null, uri, data, "image/jpeg", true, callback);
    }
    
    /**
     * Builds the URL and sets the timeout the same way as uploadJpeg; only the endpoint and the
     * octet-stream content type differ.
     */
    public void uploadBinary(Map<String, String> params, byte[] data, ResponseHandler callback) {
        Uri.Builder uriBuilder = Uri.parse(url(ServerConfig.EndpointPaths.UPLOAD_BINARY)).buildUpon();

        for (String key : params.keySet()) {
            uriBuilder.appendQueryParameter(key, params.get(key));
        }

        String uri = uriBuilder.toString();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(DEFAULT_TIMEOUT_MS);
        client.postBody(null, uri, data, "application/octet-stream", true, callback);
    }

    public void sendFile(HttpParams params, ResponseHandler callback) {
        // The log shows ServerConfig.getDisplayUrl(baseUrl), not the full request URL that
        // includes the method.
        Log.d(SdkInfo.sdkName, "Sending file to:  " + ServerConfig.getDisplayUrl(baseUrl));
        send(ServerConfig.EndpointPaths.FILE, params, callback);
    }
    
    public void sendBuildInfo(HttpParams params, ResponseHandler callback) {
        send(ServerConfig.EndpointPaths.BUILD_INFO, params, callback);
    }

    public void sendFeedback(HttpParams params, ResponseHandler callback) {
        // Each feedback call shares the base URL, so this log cannot tell the two feedback
        // endpoints apart; the anonymous variant logs its own message.
        Log.d(SdkInfo.sdkName, "Sending feedback to:  " + ServerConfig.getDisplayUrl(baseUrl));
        send(ServerConfig.EndpointPaths.FEEDBACK, params, callback);
    }

    public void sendAnonymousFeedback(HttpParams params, ResponseHandler callback) {
        Log.d(SdkInfo.sdkName, "Sending anonymous feedback to:  " + ServerConfig.getDisplayUrl(baseUrl));
        send(ServerConfig.EndpointPaths.ANONYMOUS_FEEDBACK, params, callback);
    }

    public void sendAudioSample(HttpParams params, ResponseHandler callback) {
        send(ServerConfig.EndpointPaths.AUDIO_SAMPLE, params, callback);
    }

    /**
     * Like the other form posts, this returns at once, and the result arrives only through the
     * callback.
     */
    public void sendDistributionCheck(HttpParams params, ResponseHandler callback) {
        send(ServerConfig.EndpointPaths.CHECK_DISTRIBUTION, params, callback);
    }

    public void sendEndSession(HttpParams params, ResponseHandler callback) {
        // Posts to the base URL with the method carried as a form parameter, which adds "method"
        // to the caller's params.
        postMethod(ServerConfig.EndpointPaths.END_SESSION, params, callback);
    }

    /**
     * Returns the same value as the public final baseUrl field.
     */
    public String getBaseUrl() {
        return baseUrl;
    }
}
