/*
 * Part of the replacement for the LanviZa SDK's server, which cannot be had (see StubServer): one request
 * as the replacement received it. Runs on the test/example JVM only, never on Android.
 */
package com.lanviza.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * One request the replacement server received: its endpoint, its parameters (query and form fields),
 * its file parts and its body bytes (gunzipped).
 */
public final class Received {

    /** The endpoint name: the {@code method} of the query, or of the form for endSession; null if none. */
    public final String endpoint;
    public final String contentType;
    /** Query parameters and text fields of a url-encoded or multipart form. */
    public final Map<String, String> params;
    /** File parts of a multipart form, by field name. */
    public final Map<String, Part> files;
    /** The body as received, gunzipped when it came with Content-Encoding: gzip. */
    public final byte[] body;
    public final boolean gzipped;
    /** The HTTP status the server answered with. */
    public final int status;
    /** The JSON the server answered with. */
    public final String reply;

    Received(String endpoint, String contentType, Map<String, String> params, Map<String, Part> files,
             byte[] body, boolean gzipped, int status, String reply) {
        this.endpoint = endpoint;
        this.contentType = contentType;
        this.params = Collections.unmodifiableMap(params);
        this.files = Collections.unmodifiableMap(files);
        this.body = body;
        this.gzipped = gzipped;
        this.status = status;
        this.reply = reply;
    }

    public String param(String name) {
        return params.get(name);
    }

    public Part file(String name) {
        return files.get(name);
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(endpoint + " -> " + status + " " + reply);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().equals("method")) {
                continue;
            }
            String value = param.getValue();
            if (value.length() > 200) {
                value = value.substring(0, 200) + "... (" + value.length() + " chars)";
            }
            text.append("\n    ").append(param.getKey()).append(" = ").append(value);
        }
        for (Part file : files.values()) {
            text.append("\n    ").append(file);
        }
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (body.length > 0 && !type.startsWith("multipart/") && !type.startsWith("application/x-www-form-urlencoded")) {
            text.append("\n    body: ").append(body.length).append(" bytes ").append(contentType)
                    .append(gzipped ? " (gzip)" : "");
        }
        return text.toString();
    }

    /** A file part of a multipart form. */
    public static final class Part {

        public final String name;
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Part(String name, String fileName, String contentType, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        @Override
        public String toString() {
            return name + " = file " + fileName + " (" + contentType + ", " + bytes.length + " bytes)";
        }
    }
}
