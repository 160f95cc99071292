package app.aoa;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.HashUtils;

/**
 * Mutable in-memory incident state from which a finished record is built.
 */
public final class IncidentDraft {
    public String id;
    public String transport;
    public String reason;
    public String sessionKey;
    public String reasonLabel;
    public String stage;
    public long startedAt;
    public long baseline;
    public int count;

    public final void reset() {
        this.id = null;
        this.transport = null;
        this.reason = null;
        this.sessionKey = null;
        this.reasonLabel = null;
        this.stage = null;
        this.startedAt = 0;
        this.baseline = 0;
        this.count = 0;
    }

    @NonNull
    public final IncidentRecord buildRecord(@NonNull String status, long now, long exitTimestamp, @Nullable String rawReason,
                                            @NonNull String kind, @Nullable String extra) {
        // end never precedes startedAt, even if the clock went back.
        long end = Math.max(this.startedAt, now);
        // Exit time minus baseline when the exit is not before the baseline, e.g. baseline 1,000
        // and exit 4,000 give 3,000; otherwise end minus startedAt.
        long duration = exitTimestamp >= this.baseline ? exitTimestamp - this.baseline : -1L;
        if (duration < 0) {
            duration = end - this.startedAt;
        }

        String safeReason = rawReason == null ? "" : rawReason;
        // An empty reason keeps the draft's label and reason; a non-empty one becomes the target
        // label and makes the target "relay_" plus classifyError's result.
        String targetLabel = safeReason.isEmpty() ? this.reasonLabel : safeReason;
        String target = safeReason.isEmpty() ? this.reason : "relay_".concat(HashUtils.classifyError(safeReason));
        String recordKind = kind.isEmpty() ? this.stage : kind;
        // "unknown" falls back to the stage in the same way as an empty kind.
        if ("unknown".equals(recordKind)) {
            recordKind = this.stage;
        }

        return new IncidentRecord(this.id, status, this.transport, this.reason, target,
                this.sessionKey, this.reasonLabel, this.stage, targetLabel, recordKind,
                extra == null ? "" : extra, this.startedAt, end, Math.max(0L, duration), this.count);
    }

}
