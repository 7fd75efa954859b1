/*
 * Runs each POST on a shared pool of daemon threads and reports back through the main looper. A
 * public post method wraps how to write its body in a Body. execute then opens the connection,
 * lets that Body set the headers and write, reads the status and response, and passes them to
 * finish. finish posts onSuccess or onFailure, followed by onFinish. The timeout is read when a
 * request is queued, so setTimeout affects only later requests.
 */
package com.lanviza.library.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Asynchronous HTTP client: each call sends one POST on a background thread and reports to its
 * ResponseHandler on the main looper (onStart, then onSuccess or onFailure, then onFinish).
 */
public class AsyncHttpClient {

    /**
     * Ten seconds, used for both the connect timeout and the read timeout until setTimeout changes
     * it.
     */
    private static final int DEFAULT_TIMEOUT_MS = 10000;

    /**
     * Shared by every client. A cached pool reuses idle threads and starts new ones when all are
     * busy, and daemon threads do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "lanviza-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int timeoutMs = DEFAULT_TIMEOUT_MS;

    public AsyncHttpClient() {
    }

    /**
     * Sets the connect and read timeout of the requests made after this call.
     */
    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Same as {@link #post(String, HttpParams, ResponseHandler)}; the flag does not change the request.
     */
    public void post(String url, HttpParams params, boolean flag, ResponseHandler handler) {
        post(url, params, handler);
    }

    /**
     * Posts the params as a URL-encoded form, or as multipart/form-data when they hold a stream part.
     */
    public void post(String url, final HttpParams params, ResponseHandler handler) {
        execute(url, new Body() {
            @Override
            public void write(HttpURLConnection connection) throws IOException {
                // A null params is sent as an empty form, giving a zero-length URL-encoded body.
                HttpParams form = params != null ? params : new HttpParams();
                if (form.hasStreams()) {
                    // A random UUID without dashes gives a boundary that is unlikely to occur
                    // inside the part data.
                    String boundary = "----lanviza" + UUID.randomUUID().toString().replace("-", "");
                    send(connection, "multipart/form-data; boundary=" + boundary, multipart(form, boundary), false);
                } else {
                    send(connection, "application/x-www-form-urlencoded; charset=UTF-8",
                            form.encodeFields().getBytes(StandardCharsets.UTF_8), false);
                }
            }
        }, handler);
    }

    /**
     * Posts the bytes as the request body with the given content type. The body is marked as gzip
     * encoded only when it starts with the gzip magic bytes 1F 8B; the flag does not change it.
     */
    public void postBody(Context context, String url, final byte[] body, final String contentType, boolean flag, ResponseHandler handler) {
        execute(url, new Body() {
            @Override
            public void write(HttpURLConnection connection) throws IOException {
                // A null body is sent as zero bytes.
                byte[] data = body != null ? body : new byte[0];
                boolean gzipped = data.length >= 2 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b;
                send(connection, contentType, data, gzipped);
            }
        }, handler);
    }

    private void execute(final String url, final Body body, final ResponseHandler handler) {
        // Copied here so that a setTimeout call made after queuing does not change this request.
        final int timeout = timeoutMs;
        // onStart is posted before the work is queued, so on the main looper it runs ahead of the
        // finish callbacks, which the worker posts later.
        postToMain(handler, new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    body.write(connection);

                    int status = connection.getResponseCode();
                    // Statuses from 400 up carry their body on the error stream, which may be
                    // null; read turns a null stream into a null response. Other non-2xx statuses,
                    // such as 3xx, are read from the normal stream.
                    final String response = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                    // Only 2xx counts as success. A 404, for example, goes to onFailure with an
                    // IOException naming the status and URL, together with the error body.
                    if (status >= 200 && status < 300) {
                        finish(handler, null, response);
                    } else {
                        finish(handler, new IOException("HTTP status " + status + " from " + url), response);
                    }
                } catch (Throwable t) {
                    finish(handler, t, null);
                } finally {
                    // The connection is released whether the request succeeded or failed.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    private void finish(final ResponseHandler handler, final Throwable error, final String response) {
        postToMain(handler, new Runnable() {
            @Override
            public void run() {
                // onFinish sits in finally, so it runs even when onSuccess or onFailure throws.
                try {
                    if (error == null) {
                        handler.onSuccess(response);
                    } else {
                        handler.onFailure(error, response);
                    }
                } finally {
                    handler.onFinish();
                }
            }
        });
    }

    private void postToMain(ResponseHandler handler, Runnable callback) {
        // With a null handler nothing is posted, so the request still runs but reports nothing.
        if (handler != null) {
            mainHandler.post(callback);
        }
    }

    private static void send(HttpURLConnection connection, String contentType, byte[] data, boolean gzipped) throws IOException {
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        if (gzipped) {
            connection.setRequestProperty("Content-Encoding", "gzip");
        }
        // The exact length lets the body stream out with a Content-Length header instead of being
        // buffered or chunked.
        connection.setFixedLengthStreamingMode(data.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Builds the whole multipart body in memory: text fields first, then stream parts, each opened
     * by --boundary. A field a=1 with boundary B becomes --B, a Content-Disposition line naming a,
     * a blank line, then 1, with every line ending in CRLF. The body closes with --B--.
     */
    private static byte[] multipart(HttpParams params, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : params.fields.entrySet()) {
            writeText(out, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                    + field.getValue() + "\r\n");
        }
        for (Map.Entry<String, HttpParams.StreamPart> part : params.streams.entrySet()) {
            HttpParams.StreamPart stream = part.getValue();
            writeText(out, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + part.getKey() + "\"; filename=\"" + stream.fileName + "\"\r\n"
                    + "Content-Type: " + stream.contentType + "\r\n\r\n");
            // getBytes reads the stream only the first time and keeps the bytes, so a params
            // object that is sent again reuses them.
            out.write(stream.getBytes());
            writeText(out, "\r\n");
        }
        writeText(out, "--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private static void writeText(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it even when reading fails; a null stream
     * gives null.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Lets each post method choose the headers and body while execute owns the connection setup.
     * write runs on the worker thread.
     */
    private interface Body {
        void write(HttpURLConnection connection) throws IOException;
    }
}
