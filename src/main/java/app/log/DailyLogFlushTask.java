/*
 * Drains pending lines first, so the result includes everything logged up to the call, then
 * concatenates every log file under a header line naming it.
 */
package app.log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Runs on LogWriter's thread: writes out the queued lines, then returns the persisted daily logs,
 * oldest day first. Earlier days keep only the lines around errors; today's file is given whole,
 * both within a byte budget that keeps the newest lines.
 */
public final class DailyLogFlushTask implements Callable<String> {
    /**
     * 128 KiB for today's file and 16 KiB for each earlier day.
     */
    public static final int TODAY_BUDGET = 131072;
    public static final int EARLIER_DAY_BUDGET = 16384;

    public final DailyLog dailyLog;

    public DailyLogFlushTask(DailyLog dailyLog) {
        this.dailyLog = dailyLog;
    }

    @Override
    public String call() {
        dailyLog.drain();
        ConnectionLog log = dailyLog.log;
        StringBuilder out = new StringBuilder();
        File[] files = log.listLogFiles();
        // Today's file is found by its name for the current date; a file for any other date
        // contributes only its error lines.
        String today = "connection-" + log.formatDate(System.currentTimeMillis()) + ".log";
        for (File file : files) {
            boolean isToday = file.getName().equals(today);
            // The size shown is the file's size on disk, before filtering and truncation.
            out.append("==== ").append(file.getName()).append(" (").append(file.length()).append(" bytes")
                    .append(isToday ? "" : ", error context only").append(") ====\n");
            try {
                String text = new String(log.readLogBytes(file), StandardCharsets.UTF_8);
                String kept = isToday ? text : ConnectionLog.extractErrorLines(text);
                out.append(ConnectionLog.truncateUtf8(kept, isToday ? TODAY_BUDGET : EARLIER_DAY_BUDGET));
            } catch (IOException e) {
                out.append("(unreadable: ").append(e.getMessage()).append(")\n");
            }
        }
        if (files.length == 0) {
            out.append("(no connection log files yet)\n");
        }
        // The maintenance failure count is appended only when it is nonzero.
        if (log.failureCount > 0) {
            out.append("log_maintenance_failures: ").append(log.failureCount).append('\n');
        }
        return out.toString();
    }
}
