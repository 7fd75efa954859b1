package com.lanviza.screenshot;

import com.lanviza.library.http.ResponseHandler;
import com.lanviza.network.ApiClient;

import java.util.Map;

/**
 * One screenshot upload, kept so a failed send can be repeated unchanged.
 */
public class Upload {

    private final ApiClient client;
    private final Map<String, String> params;
    private final byte[] body;
    private final ResponseHandler handler;
    private byte[] encryptedBody;
    private boolean encrypted = false;
    private String detail;
    private int failureCount;

    public Upload(ApiClient client, Map<String, String> params, byte[] body, ResponseHandler handler) {
        this.client = client;
        this.params = params;
        this.body = body;
        this.handler = handler;
    }

    public void setEncryptedBody(byte[] encryptedBody) {
        this.encryptedBody = encryptedBody;
        this.encrypted = true;
    }

    /**
     * Sends the upload; the encrypted body goes to the binary endpoint, the JPEG to the image one.
     */
    public void execute() {
        if (encrypted) {
            client.uploadBinary(params, encryptedBody, handler);
        } else {
            client.uploadJpeg(params, body, handler);
        }
    }

    /**
     * Records a failed send: its message and the number of failed sends so far.
     */
    void onFailed(String detail) {
        this.detail = detail;
        this.failureCount++;
    }

    public String getDetail() {
        return detail;
    }

    public int getFailureCount() {
        return failureCount;
    }

}
