/*
 * Keeps a persistent marker for the connection that is currently up, stored in a private
 * SharedPreferences file, so a session cut short by process death can still be reported on the
 * next start. markConnectionStarted writes the marker. saveCheckpoint and recordDisconnectReason
 * update its last-seen time and traffic counters, and deliverConnectionSession turns the stored
 * values into a ConnectionSession event. The marker is cleared only after delivery, or after a
 * process-exit candidate is queued, so a failed persist leaves it for recoverStaleConnection to
 * retry. Public entry points hold the static lock; saveCheckpoint, deliverConnectionSession and
 * clearActiveMarker do not take it and are called from inside it.
 */
package app.connection;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.SolbeLiaApp;
import com.zalreza.solbelia.PendingEvent;
import com.zalreza.solbelia.UsageRecord;
import com.zalreza.solbelia.net.MainService;

import app.aoa.TunnelFactory;
import app.aoa.IncidentRecord;
import app.aoa.ReconnectIncidentStore;
import app.aoa.ReportSession;
import app.log.CaptureEvent;
import app.log.DiagUploader;
import app.log.InstallMarker;
import app.log.LogUtils;
import app.log.ProcessExitMarker;
import app.log.ProcessExitStore;
import app.net.CallDispatcher;
import app.util2.StatsUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * 跟踪活动连接标记；标记在断开分类与遥测或进程退出候选持久化之后才清除。
 */
public abstract class DisconnectTracker {

    private static final String TAG = "DisconnectTracker";
    /**
     * Guards every read-modify-write of the disconnect preferences; the helpers that take prefs
     * directly rely on their caller holding it.
     */
    public static final Object lock = new Object();

    public static SharedPreferences getDisconnectPrefs(Context context) {
        // Always goes through the application context, so any Context reaches the same file.
        return context.getApplicationContext()
                .getSharedPreferences("CONNECTION_DISCONNECT_STATE", Context.MODE_PRIVATE);
    }

    /**
     * Returns empty when no marker is active; otherwise returns the stored id passed through
     * LogUtils.hashEvent, the same hashed form recoverStaleConnection passes to the reconnect and
     * process-exit stores.
     */
    public static String getActiveSessionId(Context context) {
        synchronized (lock) {
            SharedPreferences prefs = getDisconnectPrefs(context);
            if (!prefs.getBoolean("active", false)) return "";
            return LogUtils.hashEvent(prefs.getString("sessionId", null));
        }
    }

    /**
     * Measured against the wall clock, so a clock change during the connection can shrink it, with
     * negative results floored at 0; a start 90500 ms before now gives 90.
     */
    public static long getActiveDurationSeconds(Context context) {
        synchronized (lock) {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("CONNECTION_DISCONNECT_STATE", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("active", false)) return 0L;
            long startedAt = prefs.getLong("startedAt", 0L);
            if (startedAt <= 0) return 0L;

            return Math.max(0L, (System.currentTimeMillis() - startedAt) / 1000);
        }
    }

    /** 记录新的活动连接标记；已有活动标记时只更新检查点并返回 false。 */
    public static boolean markConnectionStarted(Context context, String mode, long startUp, long startDown) {
        synchronized (lock) {
            String connectionMode = ConnectionSession.normalizeMode(mode);
            if (!ConnectionSession.isValidMode(connectionMode)) return false;

            SharedPreferences prefs = getDisconnectPrefs(context);
            long now = System.currentTimeMillis();
            InstallMarker marker = StatsUtils.getAppVersionInfo(context);
            // A second start while a marker exists keeps the original session id, start time and
            // start counters and only refreshes the checkpoint, so one session can span several
            // start calls.
            if (prefs.getBoolean("active", false)) {
                saveCheckpoint(prefs, connectionMode, now, startUp, startDown);
                return false;
            }

            // commit rather than apply, so the caller learns synchronously whether the marker was
            // written. The start counters are copied into the latest counters, so a session ended
            // without any checkpoint reports zero traffic. Pid, version info and a report id are
            // saved for the process-exit fingerprint, and any pending reason or cause left from an
            // earlier session is removed.
            boolean committed = prefs.edit()
                    .putBoolean("active", true)
                    .putString("sessionId",
                            UUID.randomUUID().toString().toLowerCase(Locale.US))
                    .putString("mode", connectionMode)
                    .putLong("startedAt", now)
                    .putLong("lastSeenAt", now)
                    .putLong("startUp", Math.max(0L, startUp))
                    .putLong("startDown", Math.max(0L, startDown))
                    .putLong("latestUp", Math.max(0L, startUp))
                    .putLong("latestDown", Math.max(0L, startDown))
                    .putInt("processId", android.os.Process.myPid())
                    .putLong("versionCode", marker.versionCode)
                    .putLong("lastUpdateTime", marker.lastUpdateTime)
                    .putString("processExitReportId", LogUtils.generateFcId())
                    .remove("pendingReason")
                    .remove("pendingCause")
                    .commit();
            if (!committed) Log.w(TAG, "active connection marker was not persisted");
            return committed;
        }
    }

    /**
     * Takes no lock itself; callers hold it. Negative counters are stored as 0, and an invalid
     * mode leaves the stored mode unchanged.
     */
    public static void saveCheckpoint(SharedPreferences prefs, String mode, long timestamp, long up, long down) {
        SharedPreferences.Editor editor = prefs.edit()
                .putLong("lastSeenAt", timestamp)
                .putLong("latestUp", Math.max(0L, up))
                .putLong("latestDown", Math.max(0L, down));
        if (ConnectionSession.isValidMode(mode)) {
            editor.putString("mode", mode);
        }
        if (!editor.commit()) Log.w(TAG, "connection checkpoint was not persisted");
    }

    public static boolean deliverConnectionSession(ContextWrapper wrapper, SharedPreferences prefs,
            String reason, String cause) {
        // Reads the marker without taking the tracker lock; both callers already hold it.
        String sessionId = prefs.getString("sessionId", null);
        String mode = prefs.getString("mode", null);
        long startedAt = prefs.getLong("startedAt", 0L);
        // Falls back to startedAt when no checkpoint exists, and never goes earlier than
        // startedAt, so create's endedAt >= startedAt check does not reject the session.
        long endedAt = Math.max(startedAt, prefs.getLong(
                "lastSeenAt", startedAt));
        long startUp = prefs.getLong("startUp", 0L);
        long startDown = prefs.getLong("startDown", 0L);
        long endUp = prefs.getLong("latestUp", 0L);
        long endDown = prefs.getLong("latestDown", 0L);
        // Traffic is latest minus start, floored at 0 so a counter reset does not give a negative
        // value; start 1000 and latest 4500 give 3500 bytes.
        long upBytes = Math.max(0L, endUp - startUp);
        long downBytes = Math.max(0L, endDown - startDown);

        EntitlementManager manager = EntitlementManager.instance;
        Context applicationContext = wrapper.getApplicationContext();
        // Holding the entitlement lock keeps the token, account id and pendingByEvent consistent
        // while the event is persisted; the public callers take the tracker lock first and this
        // one second.
        synchronized (manager.lock) {
            String loginToken = EntitlementManager.getToken(applicationContext);
            String accountId = applicationContext.getApplicationContext()
                    .getSharedPreferences("ENTITLEMENT", Context.MODE_PRIVATE)
                    .getString("accountId", null);
            // 仅在已登录时附带账户 ID
            ConnectionSession session = ConnectionSession.create(sessionId, mode, reason, cause,
                    startedAt, endedAt, upBytes, downBytes,
                    loginToken == null || loginToken.isEmpty() || accountId == null ? "" : accountId);
            boolean persisted = false;
            // A null from create, meaning invalid stored data, is handled the same way as a failed
            // persist.
            if (session != null) {
                PendingEvent kind = PendingEvent.CONNECTION_SESSION;
                if (EntitlementManager.persistEvent(applicationContext, kind, session)) {
                    UsageRecord pending = manager.pendingByEvent.get(kind);
                    // A cached pending entry whose key is a different session id is removed from
                    // pendingByEvent after the new event is persisted.
                    if (pending != null && !session.sessionId.equals(pending.key)) {
                        manager.pendingByEvent.remove(kind);
                    }
                    persisted = true;
                }
            }
            if (!persisted) {
                Log.w("Entitlement", "connection_session was not persisted; delivery skipped");
                return false;
            }
        }
        // Upload runs outside the entitlement lock, and true means only that the event was
        // persisted, not that it was uploaded.
        manager.uploadPendingEvent(applicationContext);
        return true;
    }

    /** 应用启动时恢复上次未清除的活动连接标记。 */
    public static void recoverStaleConnection(SolbeLiaApp app) {
        synchronized (lock) {
            SharedPreferences prefs = getDisconnectPrefs(app);
            if (!prefs.getBoolean("active", false)) return;

            // An unknown stored reason means the session was interrupted and is classed as
            // process_killed. A cause that does not fit the chosen reason falls back to that
            // reason's default: pendingReason "unexpected" with pendingCause "foo" gives cause
            // "unknown".
            String storedReason = prefs.getString("pendingReason", null);
            String reason = ConnectionSession.isKnownReason(storedReason)
                    ? ConnectionSession.normalizeReason(storedReason) : "process_killed";
            String storedCause = prefs.getString("pendingCause", null);
            String cause = ConnectionSession.isValidReasonCause(reason, storedCause)
                    ? ConnectionSession.normalizeCause(storedCause)
                    : "manual".equals(reason) ? "manual"
                            : "unexpected".equals(reason) ? "unknown" : "process_killed";
            String sessionId = LogUtils.hashEvent(
                    prefs.getString("sessionId", null));
            String storedMode = prefs.getString("mode", null);
            // Mode is normalized inline, and an invalid value becomes empty instead of aborting
            // recovery.
            String mode = (storedMode == null ? "" : storedMode).trim().toLowerCase(Locale.US);
            if (!ConnectionSession.isValidMode(mode)) mode = "";
            String activeReconnect = ReconnectIncidentStore.findActiveTarget(
                    app, sessionId);
            // A non-empty target means a reconnect attempt already covers this interval.
            boolean reconnectAlreadyOwnsInterval = !activeReconnect.isEmpty();
            String pendingIncident = ReconnectIncidentStore.findPendingSessionLabel(
                    app, sessionId);
            // A process_killed default is upgraded to unexpected when either the pending incident
            // label or the active reconnect target is itself a valid unexpected cause. The pending
            // incident wins when both qualify.
            boolean unexpectedAlreadyOwned = "process_killed".equals(reason)
                    && ConnectionSession.isValidReasonCause("unexpected", pendingIncident);
            if (unexpectedAlreadyOwned) {
                reason = "unexpected";
                cause = ConnectionSession.normalizeCause(pendingIncident);
            } else if ("process_killed".equals(reason)
                    && ConnectionSession.isValidReasonCause("unexpected", activeReconnect)) {
                reason = "unexpected";
                cause = ConnectionSession.normalizeCause(activeReconnect);
            }
            // Read before delivery and clearing remove them; they feed the process-exit
            // fingerprint and the staged incident's timestamp.
            int processPid = prefs.getInt("processId", 0);
            long processLastSeen = prefs.getLong("lastSeenAt", 0L);
            long processVersion = prefs.getLong("versionCode", 0L);
            long processLastUpdate = prefs.getLong("lastUpdateTime", 0L);
            boolean telemetryPersisted = deliverConnectionSession(app, prefs, reason, cause);
            // A follow-up is needed only for non-terminal unexpected disconnects with no active
            // reconnect: unexpected/relay_timeout qualifies, while unexpected/quota_exhausted does
            // not.
            boolean unexpectedFollowUpRequired = "unexpected".equals(reason)
                    && !isTerminalDisconnect(reason, cause) && activeReconnect.isEmpty();
            IncidentRecord unexpectedIncident = null;
            if (unexpectedFollowUpRequired) {
                String description = "recovered_after_process_start:" + reason;
                unexpectedIncident = ReconnectIncidentStore.stageUnexpected(app, mode, cause,
                        sessionId, description, "unknown", processLastSeen);
            }

            boolean markerQueued = false;
            boolean activeCleared = false;
            boolean processExitDelegated = false;
            // This branch clears the marker whether or not telemetry was persisted.
            if (!activeReconnect.isEmpty()) {
                // 已有重连区间时直接清除标记，进程退出交由重连处理。
                activeCleared = clearActiveMarker(prefs);
                processExitDelegated = true;
            } else if ("process_killed".equals(reason)) {
                long nowMs = System.currentTimeMillis();
                SharedPreferences.Editor editor = prefs.edit();
                // Uses the last checkpoint when it is in the past, otherwise now: lastSeen 5000
                // with now 9000 gives 5000, while lastSeen 0 or a future value gives 9000. It
                // stays 0 only if the clock reads non-positive.
                long exitedAtMs = 0L;
                if (nowMs > 0) {
                    exitedAtMs = processLastSeen > 0 && processLastSeen <= nowMs
                            ? processLastSeen : nowMs;
                }
                ProcessExitMarker marker = new ProcessExitMarker(
                        ProcessExitStore.buildFingerprint(
                                prefs.getString("processExitReportId", null),
                                sessionId, processPid, processLastSeen,
                                processVersion, processLastUpdate),
                        sessionId, mode, processPid, processLastSeen,
                        processVersion, processLastUpdate, exitedAtMs);
                boolean expired = ProcessExitStore.isExpired(CaptureEvent.fromMarker(marker), nowMs);
                // An expired candidate is not queued and the marker is simply cleared. Otherwise
                // the candidate is written into the same editor, so the candidate and the marker
                // removal commit together in one write.
                if (expired) {
                    activeCleared = clearActiveMarker(prefs);
                } else {
                    markerQueued = ProcessExitStore.persistCandidate(prefs, editor, marker);
                }
                if (markerQueued) {
                    clearMarkers(editor);
                    activeCleared = editor.commit();
                    if (!activeCleared) {
                        Log.w(TAG, "process-exit marker and active cleanup were not persisted");
                    }
                } else if (!expired) {
                    Log.w(TAG, "invalid process-exit marker; active state retained");
                }
            } else if (telemetryPersisted && (!unexpectedFollowUpRequired
                    || unexpectedIncident != null)) {
                activeCleared = clearActiveMarker(prefs);
            }
            if (unexpectedFollowUpRequired) {
                // A staged incident is uploaded through the store. If staging failed, a diagnostic
                // report is sent directly, built from the last recorded failure stage.
                if (unexpectedIncident != null) {
                    ReconnectIncidentStore.uploadPending(app);
                } else {
                    String description = "recovered_after_process_start:" + reason;
                    String lastStage = (String) ReportSession.instance.lastFailure().secondary;
                    CallDispatcher failure = TunnelFactory.failureFromMessage(
                            description, lastStage, false);
                    DiagUploader.uploadReport(app, "unexpected_disconnect", cause, sessionId,
                            description, "", "", "", failure, null, null, "", false, null);
                }
            }
            Log.i(TAG, "recovered stale connection as " + reason + "/" + cause
                    + ", telemetryPersisted=" + telemetryPersisted
                    + ", markerQueued=" + markerQueued
                    + ", unexpectedQueued=" + (unexpectedIncident != null)
                    + ", unexpectedAlreadyOwned=" + unexpectedAlreadyOwned
                    + ", reconnectAlreadyOwnsInterval=" + reconnectAlreadyOwnsInterval
                    + ", processExitDelegated=" + processExitDelegated
                    + ", activeCleared=" + activeCleared);
        }
    }

    /**
     * Removes every key the start and disconnect paths write, but only on the given editor; the
     * caller chooses when to commit, which lets recovery combine it with the process-exit
     * candidate.
     */
    public static void clearMarkers(SharedPreferences.Editor editor) {
        editor.remove("active")
                .remove("sessionId")
                .remove("mode")
                .remove("startedAt")
                .remove("lastSeenAt")
                .remove("startUp")
                .remove("startDown")
                .remove("latestUp")
                .remove("latestDown")
                .remove("pendingReason")
                .remove("pendingCause")
                .remove("processId")
                .remove("versionCode")
                .remove("lastUpdateTime")
                .remove("processExitReportId");
    }

    public static boolean clearActiveMarker(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        clearMarkers(editor);
        boolean committed = editor.commit();
        if (!committed) Log.w(TAG, "active connection marker was not cleared");
        return committed;
    }

    /**
     * Manual stops count as terminal, and so do unexpected stops caused by quota, login or
     * bootstrap failure; recovery stages no follow-up for these. Any reason other than manual or
     * unexpected returns false.
     */
    public static boolean isTerminalDisconnect(String reason, String cause) {
        if ("manual".equals(reason)) return true;
        if (!"unexpected".equals(reason)) return false;
        return "quota_exhausted".equals(cause)
                || "login_required".equals(cause)
                || "bootstrap_timeout".equals(cause)
                || "bootstrap_abandoned".equals(cause);
    }

    /**
     * 记录断开原因与原因细分并投递连接会话；原因组合无效或没有活动标记时返回 false。
     */
    public static boolean recordDisconnectReason(MainService service, String reason, String cause,
            String fallbackMode, long endUp, long endDown) {
        String normalizedReason = ConnectionSession.normalizeReason(reason);
        String normalizedCause = ConnectionSession.normalizeCause(cause);
        // Validation runs before the lock, so an invalid pair returns false without touching the
        // marker.
        if (!ConnectionSession.isKnownReason(normalizedReason)
                || !ConnectionSession.isValidReasonCause(normalizedReason, normalizedCause)) {
            return false;
        }

        synchronized (lock) {
            SharedPreferences prefs = getDisconnectPrefs(service);
            if (!prefs.getBoolean("active", false)) return false;

            long now = System.currentTimeMillis();
            String normalizedMode = ConnectionSession.normalizeMode(fallbackMode);
            // A valid fallbackMode replaces the stored mode; otherwise the stored value is written
            // back, and a null there removes the key, as putString with null does.
            String mode = ConnectionSession.isValidMode(normalizedMode)
                    ? normalizedMode
                    : prefs.getString("mode", null);
            // Reason, cause and final counters are committed before delivery, so if delivery fails
            // the marker still carries them and the next start reports this classification instead
            // of process_killed.
            boolean checkpointCommitted = prefs.edit()
                    .putString("pendingReason", normalizedReason)
                    .putString("pendingCause", normalizedCause)
                    .putString("mode", mode)
                    .putLong("lastSeenAt", now)
                    .putLong("latestUp", Math.max(0L, endUp))
                    .putLong("latestDown", Math.max(0L, endDown))
                    .commit();
            if (!checkpointCommitted) {
                Log.w(TAG, "disconnect reason marker was not persisted: " + normalizedReason);
            }
            boolean delivered = deliverConnectionSession(service, prefs, normalizedReason,
                    normalizedCause);
            // Returns true even when delivery fails, because the classification was recorded; the
            // marker then stays active for recoverStaleConnection.
            if (delivered) clearActiveMarker(prefs);
            Log.i(TAG, "connection disconnect classified as " + normalizedReason + "/"
                    + normalizedCause + ", telemetryPersisted=" + delivered);
            return true;
        }
    }

}
