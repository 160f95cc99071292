/*
 * Immutable pairing of a success flag and a line deque; only the deque reference is stored, so its
 * contents stay mutable.
 */
package app.log;

import java.util.ArrayDeque;

/**
 * Outcome of one logcat collection: whether the command ran and exited normally, and the kept
 * lines, oldest first.
 */
public final class ProbeResult {
    public final boolean ok;
    public final ArrayDeque<String> lines;

    public ProbeResult(boolean ok, ArrayDeque<String> lines) {
        this.ok = ok;
        this.lines = lines;
    }
}
