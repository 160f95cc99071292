/*
 * Maps elapsed-realtime readings to server time using the offset fixed at the last anchor.
 */
package com.zalreza.solbelia;

/**
 * The server's clock as last seen in an account answer, carried forward on the device's
 * elapsed-time clock (which the user cannot set).
 */
public final class QuotaClock {
    public boolean anchored;
    public long anchorServerTimeMs;
    public long anchorElapsedMs;

    /** Server time (ms) at the given SystemClock.elapsedRealtime() value. */
    public long toServerTime(long elapsedMs) {
        // Example: anchored at server 1,000,000 with elapsed 5,000, an elapsed 65,000 maps to
        // 1,060,000.
        return anchorServerTimeMs + (elapsedMs - anchorElapsedMs);
    }
}
