/*
 * Orders incident records by start time, then id, then lifecycle rank, then last-seen time, using
 * each key only when all earlier ones tie.
 */
package app.compare;

import java.util.Comparator;

import app.aoa.IncidentRecord;
import app.aoa.ReconnectIncidentStore;

/**
 * Order of the reconnect-incident outbox: oldest incident first (so eviction drops the oldest
 * and uploads go out in the order things happened), the entries of one incident together in
 * lifecycle order (started, recovered, terminal).
 */
public final class RecordComparator implements Comparator<IncidentRecord> {
    public RecordComparator(int kind) {
    }

    @Override
    public int compare(IncidentRecord a, IncidentRecord b) {
        int order = Long.compare(a.startedAt, b.startedAt);
        if (order == 0) {
            order = a.id.compareTo(b.id);
        }
        if (order == 0) {
            // Ranks come from ReconnectIncidentStore.stateRank, so the lifecycle order itself is
            // defined there.
            order = Integer.compare(ReconnectIncidentStore.stateRank(a.status),
                    ReconnectIncidentStore.stateRank(b.status));
        }
        if (order == 0) {
            order = Long.compare(a.lastSeenAt, b.lastSeenAt);
        }
        return order;
    }
}
