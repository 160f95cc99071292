/*
 * Immutable record of one process-exit capture, with every String field turned from null into an
 * empty string; only success stays nullable. A marker-based event is made first, and withCapture
 * then derives a copy that keeps the first nine fields and fills in the result fields from the
 * exit evidence.
 */
package app.log;

public final class CaptureEvent {

    public final String eventType;
    public final String sessionId;
    public final String network;
    public final String region;
    public final int code;
    public final long startTime;
    public final long endTime;
    public final long elapsedMs;
    public final long durationMs;
    public final Boolean success;
    public final String message;
    public final String detail;
    public final String extra;
    public final long timestamp;

    public CaptureEvent(String eventType, String sessionId, String network, String region, int code, long startTime,
                        long endTime, long elapsedMs, long durationMs, Boolean success, String message, String detail,
                        String extra, long timestamp) {
        this.eventType = eventType == null ? "" : eventType;
        this.sessionId = sessionId == null ? "" : sessionId;
        this.network = network == null ? "" : network;
        this.region = region == null ? "" : region;
        this.code = code;
        this.startTime = startTime;
        this.endTime = endTime;
        this.elapsedMs = elapsedMs;
        this.durationMs = durationMs;
        this.success = success;
        this.message = message == null ? "" : message;
        this.detail = detail == null ? "" : detail;
        this.extra = extra == null ? "" : extra;
        this.timestamp = timestamp;
    }

    /**
     * Places the marker's values by position: fingerprint goes into sessionId, sessionId into
     * network, mode into region, pid into code, lastSeenAt into startTime, versionCode into
     * endTime, lastUpdateTime into elapsedMs and exitedAt into durationMs. Success stays null, the
     * text fields are empty and timestamp is 0.
     */
    public static CaptureEvent fromMarker(ProcessExitMarker marker) {
        return new CaptureEvent("marker", marker.fingerprint, marker.sessionId, marker.mode, marker.pid,
            marker.lastSeenAt, marker.versionCode, marker.lastUpdateTime, marker.exitedAt, null, "", "", "", 0L);
    }

    /**
     * Returns a new event rather than changing this one. It maps evidence kind to message, reason
     * to detail and importance to extra, and takes success and timestamp from the evidence.
     */
    public final CaptureEvent withCapture(ExitEvidence evidence) {
        return new CaptureEvent(
            "captured", sessionId, network, region, code, startTime, endTime,
            elapsedMs, durationMs, evidence.success, evidence.kind, evidence.reason, evidence.importance,
            evidence.timestamp
        );
    }
}
