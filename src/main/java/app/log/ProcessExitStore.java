/*
 * Stores process-exit candidates as versioned strings in the disconnect prefs, keyed by
 * fingerprint. persistCandidate stages a candidate and any evictions on the caller's editor.
 * replayOutbox prunes expired and malformed entries, marks the rest in flight and uploads them
 * outside the lock. onReplayFinished deletes an entry on success; on failure it arranges a single
 * delayed StartupTask that replays the whole outbox. The lock guards inFlightKeys, retryScheduled
 * and each read-modify-write of the stored entries.
 */
package app.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import aoa.AoaRuntime;
import app.aoa.ReconnectIncidentStore;
import app.connection.ConnectionSession;
import app.connection.DisconnectTracker;
import app.util2.ProcessExitUtils;

/**
 * Outbox of process-exit candidates: connections still active when their process ended. They are
 * staged in the connection marker prefs by DisconnectTracker at the next start, and replayed by
 * StartupTask kind 0 as process-exit reports. Uploaded candidates are removed; failed ones are
 * retried after five minutes; at most MAX_CANDIDATES are kept, none older than MAX_AGE_MS.
 */
public abstract class ProcessExitStore {
    /**
     * Every candidate key is this prefix plus the candidate's fingerprint; load drops any entry
     * whose key does not match its own fingerprint.
     */
    public static final String KEY_PREFIX = "process_exit_";
    public static final int MAX_CANDIDATES = 8;
    /** 14 days, as for reconnect incidents. */
    public static final long MAX_AGE_MS = 14L * 24L * 60L * 60L * 1000L;
    public static final long RETRY_DELAY_MS = 300_000L;

    /** Guards the fields below and every read-modify-write of the candidates. */
    public static final Object lock = new Object();
    /**
     * Keys whose upload has started but not yet reported back, so an overlapping replay does not
     * send the same candidate twice.
     */
    public static final HashSet<String> inFlightKeys = new HashSet<>();
    /**
     * Stays true from the moment a retry is being posted until clearRetryFlag runs; replayOutbox
     * does nothing while it is set.
     */
    public static boolean retryScheduled;

    /**
     * A salted hash of the candidate's identity, 64 hex characters, or "" when the parts do not
     * form a valid event id.
     */
    public static String buildFingerprint(String reportId, String sessionId, int pid, long lastSeenAt,
                                          long versionCode, long lastUpdateTime) {
        // Null parts become empty. For example, reportId r, session s, pid 42, lastSeenAt 1000,
        // versionCode 7 and lastUpdateTime 2000 produce the text exit:r:s:42:1000:7:2000, which is
        // then hashed.
        return LogUtils.hashEvent("exit:" + (reportId == null ? "" : reportId) + ":"
                + (sessionId == null ? "" : sessionId) + ":" + pid + ":" + lastSeenAt + ":"
                + versionCode + ":" + lastUpdateTime);
    }

    /**
     * The exit time (or the last-seen time when that is unknown) decides: a non-positive time is
     * expired, a future one is not.
     */
    public static boolean isExpired(CaptureEvent event, long now) {
        // MAX_AGE_MS is 1,209,600,000. With an at of 1,000, the event is expired at a now of
        // 1,209,601,001 but not at 1,209,601,000. A now of zero or less never expires anything.
        long at = event.durationMs > 0 ? event.durationMs : event.startTime;
        return now > 0 && (at <= 0 || (now >= at && now - at > MAX_AGE_MS));
    }

    /**
     * Queues the candidate on the caller's editor, evicting the oldest ones beyond the limit;
     * false for an invalid marker. Nothing is committed here.
     */
    public static boolean persistCandidate(SharedPreferences prefs, SharedPreferences.Editor editor,
                                           ProcessExitMarker marker) {
        if (!isValid(marker)) {
            return false;
        }
        String key = KEY_PREFIX + marker.fingerprint;
        synchronized (lock) {
            ArrayList<ProcessExitMarker> stored = load(prefs, null);
            // The new candidate counts only when its key is not stored yet. With eight stored and
            // a new key, count is 9, and evicting the oldest other entry brings it back to 8.
            int count = stored.size() + (prefs.contains(key) ? 0 : 1);
            stored.sort((a, b) -> Long.compare(a.exitedAt, b.exitedAt));
            for (ProcessExitMarker old : stored) {
                if (count <= MAX_CANDIDATES) {
                    break;
                }
                // The candidate's own earlier copy is never evicted, because putString below
                // replaces it.
                if (!old.fingerprint.equals(marker.fingerprint)) {
                    editor.remove(KEY_PREFIX + old.fingerprint);
                    count--;
                }
            }
            // Evictions and this write stay on the caller's editor, so prefs keep showing the old
            // state until the caller commits.
            editor.putString(key, serialize(marker));
        }
        return true;
    }

    public static void clearRetryFlag() {
        synchronized (lock) {
            retryScheduled = false;
        }
    }

    /**
     * Uploads every staged candidate not already in flight. Expired or malformed entries are
     * dropped first. Does nothing while a retry is scheduled.
     */
    public static void replayOutbox(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ArrayList<ProcessExitMarker> due = new ArrayList<>();
        synchronized (lock) {
            // Returning here skips both pruning and uploading until the flag is cleared.
            if (retryScheduled) {
                return;
            }
            SharedPreferences prefs = DisconnectTracker.getDisconnectPrefs(appContext);
            SharedPreferences.Editor cleanup = prefs.edit();
            long now = System.currentTimeMillis();
            for (ProcessExitMarker marker : load(prefs, cleanup)) {
                String key = KEY_PREFIX + marker.fingerprint;
                if (isExpired(CaptureEvent.fromMarker(marker), now)) {
                    cleanup.remove(key);
                } else if (inFlightKeys.add(key)) {
                    due.add(marker);
                }
            }
            cleanup.commit();
        }
        for (ProcessExitMarker marker : due) {
            String key = KEY_PREFIX + marker.fingerprint;
            try {
                ExitEvidence evidence = ProcessExitUtils.buildExitInfo(appContext, marker.pid,
                        marker.lastSeenAt, marker.versionCode, marker.lastUpdateTime);
                DiagUploader.reportProcessExit(appContext, marker, evidence,
                        (message, success) -> onReplayFinished(appContext, key, success));
            } catch (RuntimeException failure) {
                Log2.error(failure, "ProcessExitStore", "process-exit report could not start");
                onReplayFinished(appContext, key, false);
            }
        }
    }

    /**
     * On failure the entry stays stored and its key leaves inFlightKeys, so the next replay picks
     * it up again.
     */
    public static void onReplayFinished(Context appContext, String key, boolean success) {
        synchronized (lock) {
            inFlightKeys.remove(key);
            if (success) {
                DisconnectTracker.getDisconnectPrefs(appContext).edit().remove(key).commit();
                return;
            }
        }
        scheduleRetry(appContext);
    }

    /** At most one retry is pending; the flag is cleared again if posting fails. */
    public static void scheduleRetry(Context appContext) {
        synchronized (lock) {
            if (retryScheduled) {
                return;
            }
            // Set before posting, so concurrent failures schedule only one retry.
            retryScheduled = true;
        }
        boolean posted = false;
        try {
            // After five minutes, StartupTask kind 0 runs on the main thread. postDelayed returns
            // false when the main looper is exiting.
            posted = new Handler(Looper.getMainLooper()).postDelayed(new StartupTask(appContext, 0), RETRY_DELAY_MS);
        } catch (RuntimeException failure) {
            Log2.error(failure, "ProcessExitStore", "Unable to schedule process-exit retry");
        }
        if (!posted) {
            // Clearing the flag here stops replayOutbox from returning early on a retry that was
            // never posted.
            clearRetryFlag();
        }
    }

    /** Valid stored candidates; malformed entries are removed on cleanup when one is given. */
    public static ArrayList<ProcessExitMarker> load(SharedPreferences prefs, SharedPreferences.Editor cleanup) {
        ArrayList<ProcessExitMarker> markers = new ArrayList<>();
        // getAll also returns the other markers kept in these prefs, which is why entries are
        // filtered by prefix.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(KEY_PREFIX)) {
                continue;
            }
            ProcessExitMarker marker = entry.getValue() instanceof String ? parse((String) entry.getValue()) : null;
            // A non-string value, an unparsable string and an entry stored under a different
            // fingerprint are all treated as malformed.
            if (marker == null || !entry.getKey().equals(KEY_PREFIX + marker.fingerprint)) {
                if (cleanup != null) {
                    cleanup.remove(entry.getKey());
                }
                continue;
            }
            markers.add(marker);
        }
        return markers;
    }

    public static boolean isValid(ProcessExitMarker marker) {
        // An empty mode is allowed and a pid of 0 passes, but a negative pid or exit time fails.
        return marker != null
                && AoaRuntime.isValid(marker.fingerprint)
                && ReconnectIncidentStore.isSessionId(marker.sessionId)
                && (marker.mode.isEmpty() || ConnectionSession.isValidMode(marker.mode))
                && marker.pid >= 0
                && marker.exitedAt >= 0;
    }

    public static String serialize(ProcessExitMarker m) {
        // Nine pipe-separated fields, led by the v1 tag; an empty mode shows up as two adjacent
        // separators.
        return "v1|" + m.fingerprint + "|" + m.sessionId + "|" + m.mode + "|" + m.pid + "|" + m.lastSeenAt
                + "|" + m.versionCode + "|" + m.lastUpdateTime + "|" + m.exitedAt;
    }

    public static ProcessExitMarker parse(String raw) {
        // Limit -1 keeps trailing empty fields, so a blank last field still yields nine parts and
        // then fails number parsing instead of shrinking the array.
        String[] f = raw.split("\\|", -1);
        if (f.length != 9 || !"v1".equals(f[0])) {
            return null;
        }
        try {
            ProcessExitMarker marker = new ProcessExitMarker(f[1], f[2], f[3], Integer.parseInt(f[4]),
                    Long.parseLong(f[5]), Long.parseLong(f[6]), Long.parseLong(f[7]), Long.parseLong(f[8]));
            // Parsed markers are validated again, so an entry edited into an invalid shape loads
            // as null.
            return isValid(marker) ? marker : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
