/*
 * Decouples logging callers from file writes. offer queues a line without blocking, claimDrain
 * lets one caller at a time schedule a drain, and drain empties the queue into the log.
 */
package app.log;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The daily connection log with its pending-line queue. Lines are queued by any thread and
 * appended to the ConnectionLog files only on LogWriter's thread.
 */
public final class DailyLog {
    public final ConnectionLog log;
    /**
     * Bounded at 4096 lines; when the queue is full, offer returns false and the line is dropped.
     */
    public final ArrayBlockingQueue<Entry> queue = new ArrayBlockingQueue<>(4096);
    public final AtomicBoolean drainScheduled = new AtomicBoolean();

    public DailyLog(ConnectionLog log) {
        this.log = log;
    }

    /** A queued line with the time it was logged. */
    public static final class Entry {
        public final long time;
        public final String line;

        public Entry(long time, String line) {
            this.time = time;
            this.line = line;
        }
    }

    public boolean offer(long time, String line) {
        return queue.offer(new Entry(time, line));
    }

    /** True for the one caller that must schedule a drain. */
    public boolean claimDrain() {
        // Concurrent callers race on a single compare-and-set, so at most one drain is pending at
        // a time.
        return drainScheduled.compareAndSet(false, true);
    }

    public void releaseDrain() {
        drainScheduled.set(false);
    }

    /**
     * Appends every queued line. The flag is cleared before the last poll, so a line queued
     * meanwhile either is taken here or schedules a new drain.
     */
    public void drain() {
        releaseDrain();
        Entry entry;
        while ((entry = queue.poll()) != null) {
            try {
                log.append(entry.time, entry.line);
            } catch (IOException | RuntimeException e) {
                LogWriter.writeFailures.incrementAndGet();
            }
        }
    }
}
