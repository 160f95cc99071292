/*
 * The two directory paths and the stats owner are fixed at construction; checking is the only
 * field that changes.
 */
package webpay;

/**
 * State of the offline pay-page package check: the directory the package is downloaded and
 * unzipped into, the directory it is then moved to, where errors are recorded, and whether a
 * check is running.
 */
public final class LocalWebPayConfig {
    public final String unzipDir;
    public final String targetDir;
    /** Owner the errors of the check are recorded under (StatsUtils). */
    public final Object statsTask;
    /**
     * Volatile, so a value written on one thread is seen at once by the others.
     */
    public volatile boolean checking;

    public LocalWebPayConfig(String unzipDir, String targetDir, Object statsTask) {
        this.unzipDir = unzipDir;
        this.targetDir = targetDir;
        this.statsTask = statsTask;
    }
}
