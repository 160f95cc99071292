/*
 * Defines the fixed byte layout of the tunnel control record and the single daemon thread that
 * sends such records, with checks for a usable session id and for a received record.
 */
package aoa;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The session control record both ends of a tunnel know: 6 header bytes, one byte (0 = graceful
 * close, 1..5 = connected with that transport code), then the 64 lowercase hex characters of the
 * active session id (DisconnectTracker.getActiveSessionId). It travels as one codec frame through
 * the live tunnel, on {@link #executor} so a slow link never blocks the caller.
 */
public final class AoaRuntime {
    /** Starts with 0x00 so the peer can never take the record for an IPv4 packet. */
    public static final byte[] closeHeader = {0x00, 'C', 'T', 'R', 'L', 0x01};
    /**
     * Header, one state byte, then the 64 hex characters: 6 + 1 + 64 = 71 bytes in all.
     */
    public static final int closeFrameLength = closeHeader.length + 1 + 64;

    /** One daemon thread: control records go out in the order they were queued. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tunnel-control");
        thread.setDaemon(true);
        return thread;
    });

    private AoaRuntime() {
    }

    /** A session id usable in a control record: exactly 64 lowercase hex characters. */
    public static boolean isValid(String sessionId) {
        // Null fails at once; uppercase hex or any length other than 64 is rejected, because
        // matches tests the whole string.
        return sessionId != null && sessionId.matches("[0-9a-f]{64}");
    }

    /** True when the first {@code length} bytes of {@code packet} are a control record. */
    public static boolean isRecord(byte[] packet, int length) {
        // Only an exact 71-byte length qualifies, and then only the six header bytes are compared;
        // the state byte and the id are not checked here.
        if (length != closeFrameLength) {
            return false;
        }
        for (int i = 0; i < closeHeader.length; i++) {
            if (packet[i] != closeHeader[i]) {
                return false;
            }
        }
        return true;
    }
}
