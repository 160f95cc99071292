/*
 * Every log call goes through write, which always prints to logcat and, when persist is true,
 * hands a compact one-line copy to LogWriter. Debug lines are persisted only for tags registered
 * in tags, while every info, warning and error alias always persists.
 */
package app.log;

import android.util.Log;

import java.util.HashSet;

/**
 * The app's logging helper. Every line goes to logcat and, once LogWriter is initialised, to the
 * daily connection log that diagnostic reports collect. The first argument is an optional
 * throwable whose stack trace is appended.
 */
public abstract class Log2 {

    /**
     * Tags whose debug lines are also written to the daily log; debug lines of other tags go to
     * logcat only. Guarded by itself.
     */
    public static final HashSet<String> tags = new HashSet<>();

    /**
     * Holds the lock only for the membership check, so the write itself runs unlocked.
     */
    public static void d(Throwable error, String tag, String message) {
        boolean persist;
        synchronized (tags) {
            persist = tags.contains(tag);
        }
        write(Log.DEBUG, error, tag, message, persist);
    }

    /**
     * i, info, log and record are interchangeable: all of them write at INFO and persist.
     */
    public static void i(Throwable error, String tag, String message) {
        write(Log.INFO, error, tag, message, true);
    }

    public static void info(Throwable error, String tag, String message) {
        write(Log.INFO, error, tag, message, true);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, null, tag, message, true);
    }

    public static void log(Throwable error, String tag, String message) {
        write(Log.INFO, error, tag, message, true);
    }

    public static void record(String tag, String message) {
        write(Log.INFO, null, tag, message, true);
    }

    public static void warn(Throwable error, String tag, String message) {
        write(Log.WARN, error, tag, message, true);
    }

    /**
     * e, error and logError behave identically, writing at ERROR and persisting.
     */
    public static void e(Throwable error, String tag, String message) {
        write(Log.ERROR, error, tag, message, true);
    }

    public static void error(Throwable error, String tag, String message) {
        write(Log.ERROR, error, tag, message, true);
    }

    public static void logError(Throwable error, String tag, String message) {
        write(Log.ERROR, error, tag, message, true);
    }

    /**
     * The file line has logcat's "L/tag: message" shape, so ConnectionLog.extractErrorLines finds
     * warnings and errors by their " w/" and " e/" markers.
     */
    public static void write(int priority, Throwable error, String tag, String message, boolean persist) {
        // A null tag falls back to "SolbeLia" and a null message to an empty string, in both the
        // logcat text and the file line.
        String safeTag = tag == null ? "SolbeLia" : tag;
        String text = message == null ? "" : message;
        if (error != null) {
            // The full stack trace goes only into the logcat text; the file line carries just the
            // throwable's toString.
            text = text + "\n" + Log.getStackTraceString(error);
        }
        Log.println(priority, safeTag, text);
        if (persist) {
            // Anything at ERROR or above, such as ASSERT, becomes E, and any priority other than
            // WARN or INFO, such as VERBOSE, becomes D.
            String level = priority >= Log.ERROR ? "E" : priority == Log.WARN ? "W"
                    : priority == Log.INFO ? "I" : "D";
            String line = level + "/" + safeTag + ": " + (message == null ? "" : message);
            if (error != null) {
                line = line + " | " + error;
            }
            // The line can still be lost here if LogWriter is unable to initialise.
            LogWriter.enqueue(line);
        }
    }
}
