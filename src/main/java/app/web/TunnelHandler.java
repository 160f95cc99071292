/*
 * A handler with two roles chosen by its constructor. For a DialogHost, any dispatched message
 * posts a dismiss of the loading dialog to the UI thread. For a MainService, messages reach
 * handleMessage, which reacts to relay tunnel events only while the service has a tunnel and the
 * message's arg1 matches its sessionId. Message what 0 means connected, 1 disconnected and 2 a
 * connect attempt. Each one updates service flags, the reconnect incident data in preferences, the
 * timers on the service handler and usage reporting, and then sends a result broadcast.
 */
package app.web;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.PendingEvent;
import com.zalreza.solbelia.net.MainService;

import app.connection.ConnectionSession;
import app.connection.DisconnectTracker;
import app.log.ForegroundNotifier;
import app.log.Log2;
import app.mode.TunnelModeSelector;
import app.outbox.OutboxRunnable;
import app.payment.PaymentCallback;
import app.aoa.TunnelFactory;
import app.aoa.ConnectionMonitor;
import app.aoa.IncidentDraft;
import app.aoa.IncidentRecord;
import aoa.AoaRuntime;
import app.aoa.ReconnectIncidentStore;
import app.aoa.ReportSession;
import app.aoa.Tunnel;
import app.aoa.TunnelEvent;
import app.aoa.RelayTunnelProvider;
import app.aoa.Endpoints;


public final class TunnelHandler extends Handler {
    /**
     * Role selector, not Message.what: 0 means dialog role, 1 means service role.
     */
    public final int what;
    /**
     * A DialogHost or a MainService, cast according to the role in what.
     */
    public final Object owner;

    public TunnelHandler(MainService service) {
        super();
        this.what = 1;
        this.owner = service;
    }

    /**
     * DialogHost passes the main looper, so dismiss work starts on the UI thread.
     */
    public TunnelHandler(DialogHost host, Looper looper) {
        super(looper);
        this.what = 0;
        this.owner = host;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // In the dialog role, dispatch is fully overridden. handleMessage and posted callbacks are
        // never run, and the message content is ignored. Any message, including the delayed 1 from
        // DialogTask, leads to a dismiss.
        switch (this.what) {
            case 0:
                DialogHost dialogHost = (DialogHost) this.owner;
                Activity activity = dialogHost.activity;
                // The dismiss task is posted only when the host has an activity; otherwise the
                // message is dropped.
                if (activity != null) {
                    activity.runOnUiThread(new DialogTask(dialogHost, 1));
                    return;
                }
                return;
            default:
                // The service role uses normal dispatch: a posted Runnable runs itself, and
                // anything else goes to handleMessage below.
                super.dispatchMessage(msg);
                return;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        TunnelEvent vpnEvent;
        String action;
        PaymentCallback status;

        switch (this.what) {
            case 1:
                MainService service = (MainService) this.owner;
                // Events whose arg1 differs from the service's current sessionId, or that arrive
                // with no tunnel, are dropped with no broadcast.
                if (service.hasTunnel() && msg.arg1 == service.sessionId) {
                    Object vpnEventMsg = msg.obj;
                    // The result broadcast has no extras. It goes out after every accepted
                    // message, whatever its what.
                    Intent broadcast = new Intent("com.com.zalreza.net.result");
                    // Built only in the connected branch, and only when a valid install key and a
                    // nonzero mode code exist.
                    byte[] packet = null;

                    switch (msg.what) {
                        // Connected. Mode 0 is used when obj is not a TunnelEvent.
                        case 0: {
                            vpnEvent = vpnEventMsg instanceof TunnelEvent ? ((TunnelEvent) vpnEventMsg) : null;
                            int mode = vpnEvent == null ? 0 : vpnEvent.mode;
                            action = MainService.transportName(mode);
                            Log2.log(null, "MainService", "Relay tunnel connected via " + action);
                            ForegroundNotifier foregroundNotifier = service.sessionGuard;
                            // The guard's started flag records which notification variant is
                            // posted under id 42. Disconnect sets it and posts (true, true);
                            // connect clears it and posts (true, false). Repeated events of the
                            // same kind therefore do not re-post.
                            if (foregroundNotifier.started) {
                                foregroundNotifier.started = false;
                                Context appContext = (MainService) foregroundNotifier.service;
                                ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(42, ForegroundNotifier.buildNotification(appContext, true, false));
                            }
                            // Without a TunnelEvent, the current wall and elapsed clocks and
                            // ReportSession's last failure stand in for the event's own data.
                            long eventMillis = vpnEvent == null ? System.currentTimeMillis() : vpnEvent.wallTimeMillis;
                            long elapsedMillis = vpnEvent == null ? SystemClock.elapsedRealtime() : vpnEvent.elapsedTimeMillis;
                            status = vpnEvent != null ? vpnEvent.status : ReportSession.instance.lastFailure();
                            IncidentDraft draft = service.incident;
                            String resultCode = (String) status.primary;
                            String stage = (String) status.secondary;
                            IncidentRecord record;
                            // An open incident draft (id set) is closed as a "recovered" record
                            // and reset before saving, so the next disconnect starts a fresh
                            // draft.
                            if (draft.id != null) {
                                record = draft.buildRecord("recovered", eventMillis, elapsedMillis, resultCode, stage, "");
                                draft.reset();
                            } else {
                                record = null;
                            }
                            if (record != null) {
                                ReconnectIncidentStore.saveRecord(service, record);
                            }
                            ReportSession session = ReportSession.instance;
                            // Set only while still zero, so it keeps the time of the first
                            // connection in this report session.
                            if (session.firstConnectedAt == 0L) {
                                session.firstConnectedAt = System.currentTimeMillis();
                            }
                            session.phase = ReportSession.connectedPhase;
                            long connectStart = service.connectStartTime;
                            long connectDuration;
                            // connectStartTime is set by the attempt branch (what 2). If it was
                            // never set, the duration is 0. Example: start 10000, event elapsed
                            // 12500, duration 2500 ms; an earlier event time is clamped to 0.
                            if (connectStart <= 0L) {
                                connectDuration = 0L;
                            } else {
                                connectDuration = Math.max(0L, elapsedMillis - connectStart);
                            }
                            // Once a connection has succeeded, the next disconnect clears
                            // connectFailed, which lets the attempt branch report CONNECT_ATTEMPT
                            // again.
                            service.reconnecting = true;
                            // Its return value tells whether this is the first success, which
                            // gates the CONNECT_SUCCESS event below.
                            boolean firstSuccess = DisconnectTracker.markConnectionStarted(service, action, session.txBytes.get(), session.rxBytes.get());
                            Endpoints tunnel = service.forwarder;
                            if (tunnel != null) {
                                String installKey = DisconnectTracker.getActiveSessionId(service);
                                Tunnel endpoint = vpnEvent == null ? null : vpnEvent.endpoint;
                                // Packet content is built only for a valid install key. The close
                                // packet is still posted only if the forwarder has a provider and
                                // the event carries an endpoint.
                                if (AoaRuntime.isValid(installKey)) {
                                    int modeCode;
                                    // Maps the classified ordinal to a wire code: 0→1, 1→2, 2→5,
                                    // 3→3, 4→4, anything else→0. Mode 0 skips classification. A
                                    // code of 0 means no packet; for example, ordinal 2 puts byte
                                    // 5 at offset 6.
                                    if (mode != 0) {
                                        int ordinal = TunnelModeSelector.classify(mode);
                                        if (ordinal == 0) {
                                            modeCode = 1;
                                        } else if (ordinal == 1) {
                                            modeCode = 2;
                                        } else if (ordinal == 2) {
                                            modeCode = 5;
                                        } else if (ordinal == 3) {
                                            modeCode = 3;
                                        } else if (ordinal == 4) {
                                            modeCode = 4;
                                        } else {
                                            modeCode = 0;
                                        }
                                    } else {
                                        modeCode = 0;
                                    }
                                    if (modeCode != 0) {
                                        // header, mode code, then the 64-character install key
                                        packet = new byte[AoaRuntime.closeFrameLength];
                                        // Layout is 6 header bytes, the mode byte at offset 6,
                                        // then key characters at 7 to 70. This needs closeFrameLength
                                        // of at least 71 and a key of at least 64 characters. Each
                                        // char is cut to its low byte.
                                        System.arraycopy(AoaRuntime.closeHeader, 0, packet, 0, 6);
                                        packet[6] = (byte) modeCode;
                                        for (int i = 0; i < 64; i++) {
                                            packet[7 + i] = (byte) installKey.charAt(i);
                                        }
                                    }
                                }
                                RelayTunnelProvider uploader = tunnel.callback;
                                // All three must be present. The send runs on AoaRuntime.executor,
                                // off this handler's thread.
                                if (uploader != null && endpoint != null && packet != null) {
                                    OutboxRunnable outboxRunnable = new OutboxRunnable(uploader, endpoint, packet, 6);
                                    AoaRuntime.executor.execute(outboxRunnable);
                                }
                            }
                            // Each task is removed before being posted again, so at most one copy
                            // of each is pending. The retry fires 30 s after the latest connect
                            // and the watchdog after 5 s. Disconnect cancels both.
                            service.handler.removeCallbacks(service.retryTask);
                            service.handler.postDelayed(service.retryTask, 30000L);
                            service.handler.removeCallbacks(service.watchdogTask);
                            service.handler.postDelayed(service.watchdogTask, 5000L);
                            // Reported only on the first success that DisconnectTracker.markConnectionStarted reports, and
                            // only for a valid normalized mode.
                            if (firstSuccess && ConnectionSession.isValidMode(ConnectionSession.normalizeMode(action))) {
                                EntitlementManager.instance.recordEvent(service, PendingEvent.CONNECT_SUCCESS, action, connectDuration);
                            }
                            // CONNECTION_MODE is sent only when the normalized mode is valid and
                            // differs from the last one reported, so reconnecting on the same mode
                            // reports it once.
                            String reportedMode = service.reportedMode;
                            String normalizedMode = ConnectionSession.normalizeMode(action);
                            if (ConnectionSession.isValidMode(normalizedMode) && !normalizedMode.equals(reportedMode)) {
                                service.lastState = action;
                                service.reportedMode = normalizedMode;
                                EntitlementManager.instance.recordEvent(service, PendingEvent.CONNECTION_MODE, action, connectDuration);
                            }
                            // Shared tunnel state: 2 is set here, and the disconnect branch sets
                            // 1.
                            TunnelFactory.vpnManager.state = 2;
                            ReconnectIncidentStore.refreshActive(service);
                            // For a user who is not logged in while the login bootstrap is active,
                            // connectedAt is written only the first time (while still 0 or less).
                            // A package-restricted LOGIN_BOOTSTRAP_CONNECTED broadcast goes out at
                            // that moment, and the timeout task runs right away.
                            if (!EntitlementManager.isLoggedIn(service) && TunnelFactory.loginPrefs(service).getBoolean("active", false)) {
                                SharedPreferences preferences = TunnelFactory.loginPrefs(service);
                                if (preferences.getBoolean("active", false)
                                        && preferences.getLong("connectedAt", 0L) <= 0L) {
                                    preferences.edit().putLong("connectedAt", System.currentTimeMillis()).apply();
                                    service
                                            .sendBroadcast(new Intent("com.zalreza.solbelia.LOGIN_BOOTSTRAP_CONNECTED")
                                            .setPackage(service.getPackageName()));
                                }
                                Handler taskHandler = service.handler;
                                ConnectionMonitor bootstrapTask = service.timeoutTask;
                                taskHandler.removeCallbacks(bootstrapTask);
                                taskHandler.post(bootstrapTask);
                            } else {
                                // Otherwise usage timing restarts: the tick task is cancelled, the
                                // baseline is set to now, leftover is zeroed and the first tick is
                                // due one second later.
                                Handler tickHandler = service.handler;
                                ConnectionMonitor tickTask = service.tickTask;
                                tickHandler.removeCallbacks(tickTask);
                                service.lastTickTime = SystemClock.elapsedRealtime();
                                service.leftoverMillis = 0L;
                                tickHandler.postDelayed(tickTask, 1000L);
                            }
                            break;
                        }
                        // Disconnected. Recorded as an "unexpected" cause with reason "relay_"
                        // plus the classified error code.
                        case 1: {
                            Log2.log(null, "MainService", "Relay tunnel disconnected");
                            TunnelEvent vpnEvent2 = vpnEventMsg instanceof TunnelEvent ? ((TunnelEvent) vpnEventMsg) : null;
                            status = vpnEvent2 != null ? vpnEvent2.status : ReportSession.instance.lastFailure();
                            String disconnectCode = (String) status.primary;
                            service
                                    .recordDisconnect(
                                            "unexpected",
                                            "relay_".concat(TunnelFactory.classifyError(disconnectCode)),
                                            status,
                                            true,
                                            vpnEvent2 == null ? System.currentTimeMillis() : vpnEvent2.wallTimeMillis,
                                            vpnEvent2 == null ? SystemClock.elapsedRealtime() : vpnEvent2.elapsedTimeMillis);
                            // Re-arms attempt reporting only after a connection has succeeded at
                            // least once.
                            if (service.reconnecting) {
                                service.connectFailed = false;
                            }
                            ForegroundNotifier disconnectSessionGuard = service.sessionGuard;
                            if (!disconnectSessionGuard.started) {
                                disconnectSessionGuard.started = true;
                                Context notifyContext = (MainService) disconnectSessionGuard.service;
                                ((NotificationManager) notifyContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(42, ForegroundNotifier.buildNotification(notifyContext, true, true));
                            }
                            service.handler.removeCallbacks(service.tickTask);
                            // Usage is added only if the connect branch started timing
                            // (lastTickTime nonzero). The counters are then cleared so the next
                            // session starts from zero.
                            if (service.lastTickTime != 0) {
                                service.accumulateUsage();
                            }
                            service.lastTickTime = 0;
                            service.leftoverMillis = 0;
                            service.accumulatedSeconds = 0;
                            EntitlementManager.instance.freezeAndSync(service);
                            // Retry and watchdog are cancelled so they do not fire while the
                            // tunnel is down.
                            service.handler.removeCallbacks(service.retryTask);
                            service.handler.removeCallbacks(service.watchdogTask);
                            TunnelFactory.vpnManager.state = 1;
                            break;
                        }
                        // Connect attempt. It updates the in-memory draft and the persisted active
                        // incident; it sends no close packet.
                        case 2: {
                            vpnEvent = vpnEventMsg instanceof TunnelEvent ? ((TunnelEvent) vpnEventMsg) : null;
                            action = MainService.transportName(vpnEvent == null ? 0 : vpnEvent.mode);
                            status = vpnEvent != null ? vpnEvent.status : ReportSession.instance.lastFailure();
                            IncidentDraft activeIncidentDraft = service.incident;
                            if (activeIncidentDraft.id != null) {
                                int count = activeIncidentDraft.count;
                                // The draft's attempt count stops at 1,000,000 instead of growing
                                // without bound. An empty transport name keeps the previous one.
                                if (count < 1000000) {
                                    activeIncidentDraft.count = count + 1;
                                }
                                String state = action == null ? "" : action;
                                if (!state.isEmpty()) {
                                    activeIncidentDraft.transport = state;
                                }
                            }
                            String currentTrace = (String) status.primary;
                            String stage = (String) status.secondary;
                            long activeEventMillis = vpnEvent == null ? System.currentTimeMillis() : vpnEvent.wallTimeMillis;
                            // The read-modify-write of the persisted "active" record is done under
                            // ReconnectIncidentStore.lock, so it does not interleave with other
                            // code holding that lock.
                            synchronized (ReconnectIncidentStore.lock) {
                                SharedPreferences preferences = ReconnectIncidentStore.incidentPrefs(service);
                                IncidentRecord activeRecord = ReconnectIncidentStore.parseRecord(preferences.getString("active", ""));
                                if (activeRecord != null) {
                                    // Also capped: 999999 becomes 1000000 and then stays there.
                                    int updates = Math.min(1000000, activeRecord.count + 1);
                                    String normalizedTransport = ReconnectIncidentStore.normalizeTransport(action);
                                    // If the transport name normalizes to empty, the stored
                                    // transport is kept.
                                    String transport = normalizedTransport.isEmpty() ? activeRecord.transport : normalizedTransport;
                                    String reason = activeRecord.reason;
                                    // The stored reason changes only for a non-blank trace whose
                                    // "relay_" reason is valid for the "unexpected" cause.
                                    if (currentTrace != null && !currentTrace.trim().isEmpty()) {
                                        String relayReason = "relay_".concat(TunnelFactory.classifyError(currentTrace));
                                        if (ConnectionSession.isValidReasonCause("unexpected", relayReason)) {
                                            reason = relayReason;
                                        }
                                    }
                                    boolean knownStage;
                                    switch (stage) {
                                        case "healthcheck":
                                        case "tunnel":
                                        case "unknown":
                                        case "discovery":
                                        case "":
                                        case "auth":
                                        case "handshake":
                                        case "relay":
                                        case "connect":
                                        case "resolve":
                                            knownStage = true;
                                            break;
                                        default:
                                            knownStage = false;
                                            break;
                                    }
                                    // only a known, specific stage replaces the stored one
                                    if (!knownStage || stage.isEmpty() || "unknown".equals(stage)) {
                                        stage = activeRecord.stage;
                                    }
                                    // The record is rewritten with status "started" and with
                                    // display texts recomputed from the new reason and the stored
                                    // target. Id, times, kind and token are copied unchanged.
                                    String encoded = ReconnectIncidentStore.serializeRecord(new IncidentRecord(activeRecord.id, "started",
                                            transport, reason, activeRecord.target, activeRecord.sessionKey,
                                            ReconnectIncidentStore.toDisplayText(reason), stage,
                                            ReconnectIncidentStore.toDisplayText(activeRecord.target), activeRecord.kind,
                                            activeRecord.token, activeRecord.startedAt, activeRecord.lastSeenAt,
                                            activeRecord.durationMillis, updates));
                                    // An empty serialization writes nothing, leaving the old
                                    // record in place.
                                    if (!encoded.isEmpty()) {
                                        SharedPreferences.Editor editor = preferences.edit()
                                                .putString("active", encoded);
                                        // Last-seen is updated only for a positive timestamp.
                                        if (activeEventMillis > 0L) {
                                            editor.putLong("active_last_seen_at", activeEventMillis);
                                        }
                                        // commit writes synchronously, so the update is stored
                                        // before the lock is released.
                                        editor.commit();
                                    }
                                }
                            }
                            // connectStartTime, the base for the connect duration, is set only for
                            // a valid raw mode.
                            if (ConnectionSession.isValidMode(action)) {
                                service.connectStartTime = vpnEvent == null ? SystemClock.elapsedRealtime() : vpnEvent.elapsedTimeMillis;
                                // CONNECT_ATTEMPT is reported once, with value 1. connectFailed
                                // then blocks further reports until a disconnect that follows a
                                // success clears it.
                                if (!service.connectFailed && ConnectionSession.isValidMode(ConnectionSession.normalizeMode(action))) {
                                    service.connectFailed = true;
                                    service.lastState = action;
                                    EntitlementManager.instance.recordEvent(service, PendingEvent.CONNECT_ATTEMPT, action, 1L);
                                }
                            }
                            break;
                        }
                    }
                    service.sendBroadcast(broadcast);
                }
                break;
            default:
                // Other roles fall back to Handler's default, which does nothing.
                super.handleMessage(msg);
                break;
        }

    }


}
