/*
 * Immutable result of one exit-record lookup, returned by ProcessExitUtils.buildExitInfo and
 * passed with its marker to DiagUploader.reportProcessExit; every field is stored exactly as
 * given.
 */
package app.log;

/**
 * What Android recorded about how an earlier process ended. success tells whether a matching
 * exit record was found; kind is app_failure, system_exit or unknown (the buckets
 * TunnelFactory.processFailure reads); reason and importance are lowercase tokens; timestamp is
 * the recorded exit time, or 0 when unknown.
 */
public final class ExitEvidence {
    /**
     * A boxed Boolean, so it may also hold null; nothing here checks for that.
     */
    public final Boolean success;
    public final String kind;
    public final String reason;
    public final String importance;
    public final long timestamp;

    public ExitEvidence(Boolean success, String kind, String reason, String importance, long timestamp) {
        this.success = success;
        this.kind = kind;
        this.reason = reason;
        this.importance = importance;
        this.timestamp = timestamp;
    }
}
