package app.aoa;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.HashUtils;

/**
 * Mutable in-memory incident state from which a finished record is built.
 */
public final class IncidentDraft {
    public String sessionId;
    public String state;
    public String mode;
    public String detail;
    public String label;
    public String target;
    public long startedAt;
    public long baseline;
    public int count;

    public final void reset() {
        this.sessionId = null;
        this.state = null;
        this.mode = null;
        this.detail = null;
        this.label = null;
        this.target = null;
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
        // An empty reason keeps the draft's label and mode; a non-empty one replaces the reason
        // and makes the stage "relay_" plus classifyError's result.
        String reason = safeReason.isEmpty() ? this.label : safeReason;
        String stage = safeReason.isEmpty() ? this.mode : "relay_".concat(HashUtils.classifyError(safeReason));
        String recordKind = kind.isEmpty() ? this.target : kind;
        // "unknown" falls back to the target in the same way as an empty kind.
        if ("unknown".equals(recordKind)) {
            recordKind = this.target;
        }

        return new IncidentRecord(this.sessionId, status, this.state, this.mode, stage,
                this.detail, this.label, this.target, reason, recordKind,
                extra == null ? "" : extra, this.startedAt, end, Math.max(0L, duration), this.count);
    }

}
