package com.lanviza.events;

/**
 * One capture attempt: its sequence number, the technique used and how it ended.
 */
public class CaptureRequest {

    public enum CaptureMode {
        LEGACY, PIXEL_COPY, LEGACY_UNITY, EXTERNAL
    }

    private final int seq;
    private final long createdAt;
    private CaptureMode mode;
    private long finishedAt = 0L;
    private boolean empty = false;
    private boolean captured = false;

    public CaptureRequest(int seq) {
        this.seq = seq;
        this.createdAt = System.currentTimeMillis();
    }

    public int getSeq() {
        return seq;
    }

    public void setMode(CaptureMode mode) {
        this.mode = mode;
    }

    public CaptureMode getMode() {
        return mode;
    }

    /**
     * The capture is over, with or without a bitmap.
     */
    public void finish() {
        finishedAt = System.currentTimeMillis();
    }

    /**
     * There was no window to capture.
     */
    public void markEmpty() {
        empty = true;
        finish();
    }

    /**
     * Pixels were read from the surface.
     */
    public void markCaptured() {
        captured = true;
        finish();
    }

    @Override
    public String toString() {
        return "CaptureRequest{seq=" + seq + ", mode=" + mode + ", empty=" + empty + ", captured=" + captured
                + (finishedAt > 0 ? ", took=" + (finishedAt - createdAt) : "") + "}";
    }

}
