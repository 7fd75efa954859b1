package com.lanviza.screenshot;

/**
 * Capture delay that doubles after slow captures and halves after fast ones.
 */
public class Backoff {

    public static final long MIN_DELAY_MS = 150L;
    public static final long MAX_DELAY_MS = 32_000L;
    private final long initialDelay;
    private long delay;

    public Backoff(long initialDelay) {
        this.initialDelay = initialDelay;
        this.delay = initialDelay;
    }

    public void adjust(long lastCaptureDuration) {

        // Compares against MIN_DELAY_MS; a duration of exactly 150 ms leaves the delay unchanged.
        int cmp = lastCaptureDuration < MIN_DELAY_MS ? -1 : (lastCaptureDuration == MIN_DELAY_MS ? 0 : 1);

        if (cmp > 0) {
            // Example: from 1000 ms, slow captures give 2000, 4000 and so on, capped at 32000.
            delay = Math.min(MAX_DELAY_MS, delay * 2);
        } else if (cmp < 0) {
            // Never drops below the starting delay, even if that delay was below MIN_DELAY_MS.
            delay = Math.max(initialDelay, delay / 2);
        }
    }

    public long getDelay() {
        return delay;
    }

}
