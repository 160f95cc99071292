/*
 * Buffers log lines in a DailyLog and writes them out on one daemon thread. enqueue initialises
 * the log lazily, offers the line, and submits a drain only when claimDrain succeeds. If the
 * executor rejects the task, it releases that claim again.
 */
package app.log;

import android.content.Context;

import java.io.File;

import app.core.ContextHolder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Asynchronous writer of the daily connection log. Log2 queues lines here; one background thread
 * appends them to the rotating connection-YYYY-MM-DD.log files under files/connection_logs, which
 * DiagUploadTask reads back through DailyLogFlushTask on the same thread.
 */
public abstract class LogWriter {

    /** Null until init; lines logged before that reach logcat only. */
    public static volatile DailyLog dailyLog;

    /** The single writer thread; flushes and snapshots run here too, so they see every line. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "daily-log-writer");
        // A daemon thread, so a pending drain never keeps the process alive.
        thread.setDaemon(true);
        return thread;
    });

    /** Lines refused because the queue was full. */
    public static final AtomicLong droppedCount = new AtomicLong();

    /** Lines whose append to the file failed. */
    public static final AtomicLong writeFailures = new AtomicLong();

    /** Idempotent; the first context given decides the directory. */
    public static synchronized void init(Context context) {
        if (dailyLog != null || context == null) {
            return;
        }
        // Uses the given context when it has no application context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        dailyLog = new DailyLog(new ConnectionLog(new File(appContext.getFilesDir(), "connection_logs")));
    }

    /** Initialises itself from the application context once SolbeLiaApp has published it. */
    public static void enqueue(String line) {
        DailyLog log = dailyLog;
        if (log == null) {
            // If ContextHolder.context is still null, init returns without creating a log, and the
            // line is discarded without being counted in droppedCount.
            init(ContextHolder.context);
            log = dailyLog;
            if (log == null) {
                return;
            }
        }
        if (!log.offer(System.currentTimeMillis(), line)) {
            droppedCount.incrementAndGet();
            return;
        }
        // Only a caller whose claim succeeds submits a drain task; other callers rely on the drain
        // that has already been claimed.
        if (log.claimDrain()) {
            try {
                executor.execute(log::drain);
            } catch (RuntimeException e) {
                // A rejection, for example after the executor has shut down, releases the claim so
                // that a later enqueue can submit again.
                log.releaseDrain();
            }
        }
    }
}
