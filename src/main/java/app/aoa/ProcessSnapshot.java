/*
 * Plain holder pairing a process id with the time that process was last seen.
 */
package app.aoa;

public final class ProcessSnapshot {
        public int processId;
        public long lastSeenAt;

}
