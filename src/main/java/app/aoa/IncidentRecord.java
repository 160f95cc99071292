/*
 * An immutable value object for one reconnect incident, with no behaviour; the constructor sets
 * every field once, in the order of its parameters.
 */
package app.aoa;

/**
 * One reconnect incident as stored in the RECONNECT_INCIDENT_OUTBOX prefs (see
 * ReconnectIncidentStore.serializeRecord for the stored fields). The two labels are display forms
 * of reason and target and are not stored.
 */
public final class IncidentRecord {
    public final String id;
    public final String status;
    public final String transport;
    public final String reason;
    public final String target;
    public final String sessionKey;
    /**
     * reasonLabel and targetLabel sit among the stored fields rather than at the end, so a field's
     * position says nothing about whether it is stored.
     */
    public final String reasonLabel;
    public final String stage;
    public final String targetLabel;
    public final String kind;
    public final String token;
    public final long startedAt;
    public final long lastSeenAt;
    public final long durationMillis;
    public final int count;

    /**
     * Fifteen parameters, many of them Strings in a row, so a swapped pair still compiles; callers
     * must keep this exact order.
     */
    public IncidentRecord(String id, String status, String transport, String reason, String target,
                          String sessionKey, String reasonLabel, String stage, String targetLabel,
                          String kind, String token, long startedAt, long lastSeenAt,
                          long durationMillis, int count) {
        this.id = id;
        this.status = status;
        this.transport = transport;
        this.reason = reason;
        this.target = target;
        this.sessionKey = sessionKey;
        this.reasonLabel = reasonLabel;
        this.stage = stage;
        this.targetLabel = targetLabel;
        this.kind = kind;
        this.token = token;
        this.startedAt = startedAt;
        this.lastSeenAt = lastSeenAt;
        this.durationMillis = durationMillis;
        this.count = count;
    }
}
