/*
 * Immutable value that ProcessExitStore serializes, parses, validates and stores under its
 * fingerprint; it performs no validation of its own.
 */
package app.log;

/**
 * A connection that was still active when its process ended, staged for a process-exit report:
 * the candidate's fingerprint, the hashed connection session id, its transport mode, the process
 * id, when it was last seen alive, the build it ran under and when it is taken to have exited.
 */
public final class ProcessExitMarker {
    public final String fingerprint;
    public final String sessionId;
    public final String mode;
    public final int pid;
    public final long lastSeenAt;
    public final long versionCode;
    public final long lastUpdateTime;
    public final long exitedAt;

    public ProcessExitMarker(String fingerprint, String sessionId, String mode, int pid, long lastSeenAt,
                             long versionCode, long lastUpdateTime, long exitedAt) {
        // Null strings become empty, so isValid can call mode.isEmpty() without a null check and
        // serialize never writes the text null.
        this.fingerprint = fingerprint == null ? "" : fingerprint;
        this.sessionId = sessionId == null ? "" : sessionId;
        this.mode = mode == null ? "" : mode;
        // Numbers are stored unchecked; ProcessExitStore.isValid later rejects a negative pid or
        // exitedAt.
        this.pid = pid;
        this.lastSeenAt = lastSeenAt;
        this.versionCode = versionCode;
        this.lastUpdateTime = lastUpdateTime;
        this.exitedAt = exitedAt;
    }
}
