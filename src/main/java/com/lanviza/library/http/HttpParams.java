package com.lanviza.library.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of one POST request: text fields and, optionally, stream parts. With a stream part
 * the request is sent as multipart/form-data, otherwise as a URL-encoded form.
 */
public class HttpParams {

    private static final String DEFAULT_FILE_NAME = "file";
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, StreamPart> streams = new LinkedHashMap<>();

    public HttpParams() {
    }

    /**
     * Copies the entries of the map; later changes to the map are not seen.
     */
    public HttpParams(Map<String, String> source) {
        if (source != null) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A null key or value is skipped.
     */
    public void put(String key, String value) {
        if (key != null && value != null) {
            fields.put(key, value);
        }
    }

    public void put(String key, InputStream stream) {
        put(key, stream, null, null);
    }

    public void put(String key, InputStream stream, String fileName, String contentType) {
        if (key != null && stream != null) {
            streams.put(key, new StreamPart(stream,
                    fileName != null ? fileName : DEFAULT_FILE_NAME,
                    contentType != null ? contentType : DEFAULT_CONTENT_TYPE));
        }
    }

    boolean hasStreams() {
        return !streams.isEmpty();
    }

    /**
     * The text fields URL-encoded, as sent in a form body.
     */
    String encodeFields() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return result.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The form fields, with each stream part shown by its key and file name.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(encodeFields());
        for (Map.Entry<String, StreamPart> entry : streams.entrySet()) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(entry.getKey()).append("=FILE(").append(entry.getValue().fileName).append(')');
        }
        return result.toString();
    }

    /**
     * The stream is read once and its bytes kept, so the same params can be sent again (feedback
     * retries re-send one params object).
     */
    static class StreamPart {
        private InputStream stream;
        private byte[] bytes;
        final String fileName;
        final String contentType;

        StreamPart(InputStream stream, String fileName, String contentType) {
            this.stream = stream;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        synchronized byte[] getBytes() throws IOException {
            if (bytes == null) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = stream.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    bytes = out.toByteArray();
                } finally {
                    stream.close();
                    stream = null;
                }
            }
            return bytes;
        }
    }
}
