/*
 * Builds an immutable record of one finished connection for delivery, accepting it only when the
 * id, mode, reason and cause pass the fixed lists checked here. create trims and lowercases mode,
 * reason and cause, validates them together with the timestamps, derives the duration, and returns
 * null on any failure rather than throwing. The public constructor skips all of that validation:
 * it only clamps traffic to the byte cap and turns null strings into empty ones. isStale decides
 * how long an ended session stays relevant, using a shorter window when no account id is attached.
 */
package app.connection;

import java.util.Locale;

/** 单次连接会话的投递模型。 */
public final class ConnectionSession {
    /**
     * Upper bound for startUp and startDown in the constructor; larger values are clamped down to
     * it and negatives are raised to 0.
     */
    static final long MAX_TRAFFIC_BYTES = 9_007_199_254_740_991L;
    private static final long MAX_DURATION_SECONDS = 604_800_000L;
    /**
     * Retention after endedAt for a session with an empty account id; a session with an account id
     * uses the next constant instead (see isStale).
     */
    private static final long INCOMPLETE_SESSION_RETENTION_MS = 15 * 60 * 1000L;
    private static final long LOGGED_IN_SESSION_RETENTION_MS = 7 * 24 * 60 * 60 * 1000L;

    public final String sessionId;
    public final String mode;
    public final String reason;
    public final String cause;
    public final long durationSeconds;
    public final long startedAt;
    public final long endedAt;
    public final long lastSeenAt;
    public final long startUp;
    public final long startDown;
    public final boolean hasLatestTraffic;
    public final String accountId;
    /**
     * create always sets this and hasLatestTraffic to true; only a direct constructor call can
     * pass false.
     */
    public final boolean deliverable;

    public ConnectionSession(String sessionId, String mode, long durationSeconds, long endedAt,
            String accountId, boolean deliverable, long startUp, long startDown,
            boolean hasLatestTraffic, String reason, String cause, long startedAt,
            long lastSeenAt) {
        this.sessionId = sessionId;
        this.mode = mode;
        this.durationSeconds = durationSeconds;
        this.endedAt = endedAt;
        // Null account, reason and cause become empty strings, so isStale can call isEmpty without
        // a null check.
        this.accountId = accountId == null ? "" : accountId;
        this.deliverable = deliverable;
        // Traffic is kept within 0 to MAX_TRAFFIC_BYTES; for example -5 becomes 0.
        this.startUp = Math.max(0, Math.min(startUp, MAX_TRAFFIC_BYTES));
        this.startDown = Math.max(0, Math.min(startDown, MAX_TRAFFIC_BYTES));
        this.hasLatestTraffic = hasLatestTraffic;
        this.reason = reason == null ? "" : reason;
        this.cause = cause == null ? "" : cause;
        this.startedAt = startedAt;
        this.lastSeenAt = lastSeenAt;
    }

    public static ConnectionSession create(String sessionId, String mode, String reason, String cause,
            long startedAt, long endedAt, long startUp, long startDown, String accountId) {
        String normalizedMode = normalizeMode(mode);
        String normalizedReason = normalizeReason(reason);
        String normalizedCause = normalizeCause(cause);
        // The id must be exactly 36 characters made of hex digits and dashes, so a standard UUID
        // string passes, though dash positions are not checked. endedAt equal to startedAt is
        // accepted and gives a zero duration.
        if (sessionId == null || !sessionId.matches("[a-fA-F0-9-]{36}")
                || !isValidMode(normalizedMode)
                || !isKnownReason(normalizedReason)
                || !isValidReasonCause(normalizedReason, normalizedCause)
                || startedAt <= 0 || endedAt < startedAt) {
            return null;
        }

        // Integer division truncates: startedAt 1000 and endedAt 62500 give 61 seconds. The id is
        // lowercased so upper- and lower-case forms of one UUID produce the same session id.
        long durationSeconds = Math.max(0L, (endedAt - startedAt) / 1000);
        return new ConnectionSession(sessionId.toLowerCase(Locale.US), normalizedMode,
                clampDuration(durationSeconds), endedAt, accountId, true,
                startUp, startDown, true, normalizedReason, normalizedCause, startedAt, endedAt);
    }

    public static long clampDuration(long durationSeconds) {
        // Negative inputs become 0 and values above MAX_DURATION_SECONDS are cut down to it.
        return Math.max(0L, Math.min(durationSeconds, MAX_DURATION_SECONDS));
    }

    public static boolean isValidMode(String mode) {
        // Expects an already normalized mode; unlike isKnownReason it does not trim or lowercase,
        // so " WiFi" fails here.
        return "wifi".equals(mode) || "aoa".equals(mode) || "host".equals(mode)
                || "rndis".equals(mode) || "wifi_client".equals(mode);
    }

    public static boolean isKnownReason(String reason) {
        reason = normalizeReason(reason);
        return "manual".equals(reason) || "unexpected".equals(reason)
                || "process_killed".equals(reason);
    }

    /**
     * Each reason accepts a fixed set of causes: manual only with manual, process_killed only with
     * process_killed, and unexpected with any cause listed below. Any other reason, including an
     * empty one, returns false. Both inputs are normalized first, so cause is never null when it
     * reaches the switch.
     */
    public static boolean isValidReasonCause(String reason, String cause) {
        reason = normalizeReason(reason);
        cause = normalizeCause(cause);

        if ("manual".equals(reason)) return "manual".equals(cause);
        if ("process_killed".equals(reason)) return "process_killed".equals(cause);
        if ("unexpected".equals(reason)) {
            switch (cause) {
                case "relay_usb_missing":
                case "relay_usb_io":
                case "relay_network_unreachable":
                case "relay_unknown":
                case "relay_timeout":
                case "relay_refused":
                case "relay_dns":
                case "relay_permission":
                case "relay_protocol":
                case "relay_io":
                case "relay_auth":
                case "session_replaced":
                case "quota_exhausted":
                case "unhealthy_restart":
                case "bootstrap_timeout":
                case "bootstrap_abandoned":
                case "relay_disconnected":
                case "vpn_revoked":
                case "login_required":
                case "service_destroyed":
                case "unknown":
                    return true;
            }
        }
        return false;
    }

    public static String normalizeReason(String reason) {
        return reason == null ? "" : reason.trim().toLowerCase(Locale.US);
    }

    public static String normalizeCause(String cause) {
        return cause == null ? "" : cause.trim().toLowerCase(Locale.US);
    }

    public static String normalizeMode(String mode) {
        return mode == null ? "" : mode.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns false while nowMs is before endedAt, so a clock that moves backwards never expires a
     * session. The comparison is strict, so an anonymous session is still kept at exactly 15
     * minutes after its end.
     */
    public boolean isStale(long nowMs) {
        long retention = accountId.isEmpty()
                ? INCOMPLETE_SESSION_RETENTION_MS
                : LOGGED_IN_SESSION_RETENTION_MS;
        return nowMs >= endedAt && nowMs - endedAt > retention;
    }
}
