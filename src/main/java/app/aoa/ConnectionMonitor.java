/*
 * Runs one of four recurring jobs on the service's handler, chosen by the mode fixed at
 * construction, and each job re-posts itself only while its own condition still holds, so a failed
 * check ends that cycle. Modes 0 and 1 read the cumulative byte counters of ReportSession and the
 * "CONNECTION_DISCONNECT_STATE" preferences under DisconnectTracker.lock. Mode 2 polls for a login
 * token until a grace period runs out, then restarts the service's tick task. The default mode
 * accumulates usage every second and stops the VPN when the token disappears or the free quota
 * reaches zero.
 */
package app.aoa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import app.connection.ConnectionSession;
import app.connection.DisconnectTracker;
import app.http.RequestBodies;
import app.log.Log2;
import app.net.HttpRequestBuilder;
import app.relay.RelayTunnel;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.net.MainService;


/**
 * Periodic {@link MainService} tasks, picked by mode: 0 reports a usage
 * heartbeat, 1 saves the disconnect state, 2 waits for login to finish,
 * any other mode ticks the usage quota.
 */
public final class ConnectionMonitor implements Runnable {
    /**
     * Selects the branch taken in run; it never changes, so every re-post of this instance repeats
     * the same job.
     */
    public final int mode;
    public final MainService service;

    public ConnectionMonitor(MainService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    /**
     * Only re-posts while the tunnel exists and the VPN manager state is 2; once either fails, no
     * further checkpoint is scheduled.
     */
    private void saveDisconnectState() {
        if (service.hasTunnel() && TunnelFactory.vpnManager.state == 2) {
            ReportSession stats = ReportSession.instance;
            String lastState = service.lastState;
            long up = stats.txBytes.get();
            long down = stats.rxBytes.get();
            // Holding the same lock as the heartbeat branch keeps its read of the start counters
            // from interleaving with this checkpoint write.
            synchronized (DisconnectTracker.lock) {
                SharedPreferences prefs = service.getApplicationContext()
                        .getSharedPreferences("CONNECTION_DISCONNECT_STATE", 0);
                if (prefs.getBoolean("active", false)) {
                    String normalized = ConnectionSession.normalizeMode(lastState);
                    // If the current state does not normalize to a valid mode, the previously
                    // stored "mode" is kept, which may be null.
                    DisconnectTracker.saveCheckpoint(prefs,
                            !ConnectionSession.isValidMode(normalized) ? prefs.getString("mode", null) : normalized,
                            System.currentTimeMillis(), up, down);
                }
            }
            // The re-post happens even when the "active" flag is false, so checkpoints resume as
            // soon as a session becomes active.
            service.handler.postDelayed(this, 5_000L);
        }
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                if (service.hasTunnel()) {
                    if (service.reconnecting && TunnelFactory.vpnManager.state == 2) {
                        ReportSession stats = ReportSession.instance;
                        long up = stats.txBytes.get();
                        long down = stats.rxBytes.get();
                        long[] deltas;
                        synchronized (DisconnectTracker.lock) {
                            SharedPreferences prefs = service.getApplicationContext()
                                    .getSharedPreferences("CONNECTION_DISCONNECT_STATE", 0);
                            // Without an active session, deltas stays null, which skips the report
                            // and also stops the 30-second re-post.
                            if (!prefs.getBoolean("active", false)) {
                                deltas = null;
                            } else {
                                // Each delta is the current counter minus the stored start,
                                // floored at zero: up 5000 with startUp 1200 gives 3800, while up
                                // 100 with startUp 1200 gives 0, not -1100.
                                deltas = new long[]{
                                        Math.max(0L, Math.max(0L, up) - prefs.getLong("startUp", 0L)),
                                        Math.max(0L, Math.max(0L, down) - prefs.getLong("startDown", 0L))};
                            }
                        }
                        if (deltas != null) {
                            EntitlementManager manager = EntitlementManager.instance;
                            String lastState = service.lastState;
                            long seconds = DisconnectTracker.getActiveDurationSeconds(service);
                            long upload = deltas[0];
                            long download = deltas[1];
                            String token = EntitlementManager.prefs(service).getString("token", null);
                            // A missing or empty token skips the request, but the heartbeat is
                            // still rescheduled below.
                            if (token != null && !token.isEmpty()) {
                                // Clamps the duration to 0..604800 seconds, so 900000 is reported
                                // as 604800 and -5 as 0.
                                long value = Math.max(0L, Math.min(seconds, 604800L));
                                long uploadBytes = Math.max(0L, upload);
                                long downloadBytes = Math.max(0L, download);
                                // Only lastState is passed through escapeJson; the numeric fields
                                // are appended directly.
                                String body = "{\"event\":{\"name\":\"connection_heartbeat\",\"dimension\":\""
                                        + EntitlementManager.escapeJson(lastState) + "\",\"value\":" + value
                                        + ",\"uploadBytes\":" + uploadBytes + ",\"downloadBytes\":" + downloadBytes
                                        + "}}";
                                HttpRequestBuilder builder = new HttpRequestBuilder(0);
                                builder.url("https://account-cn.example/account/analytics");
                                String authorization = "Bearer ".concat(token);
                                ((RelayTunnel) builder.headers).replaceEntry("Authorization", authorization);
                                builder.method("POST", RequestBodies.create(EntitlementManager.JSON_MEDIA_TYPE, body));
                                manager.execute(service, builder.build().request, false, null, 0);
                            }
                            // Reached only when deltas is non-null, whether or not a request was
                            // sent.
                            this.service.handler.postDelayed(this, 30_000L);
                        }
                    }
                }
                return;
            }
            case 1: {
                saveDisconnectState();
                return;
            }
            case 2: {
                MainService svc = this.service;
                String token = EntitlementManager.getToken(svc);
                Handler handler = svc.handler;
                if (token != null) {
                    // A token means login finished, so the pending login state is cleared and this
                    // poll is not re-posted.
                    TunnelFactory.clearLoginState(svc);
                    if (TunnelFactory.vpnManager.state == 2) {
                        ConnectionMonitor tickTask = svc.tickTask;
                        // Removing pending callbacks first ensures only one copy of the tick task
                        // is queued. The tick baseline is reset to now with no leftover, so the
                        // first tick counts from here.
                        handler.removeCallbacks(tickTask);
                        svc.lastTickTime = SystemClock.elapsedRealtime();
                        svc.leftoverMillis = 0L;
                        handler.postDelayed(tickTask, 1_000L);
                    }
                } else if (TunnelFactory.loginPrefs(svc).getBoolean("active", false)) {
                    long remaining = TunnelFactory.graceRemaining(svc);
                    if (remaining <= 0L) {
                        TunnelFactory.markInactive(svc, svc.getString(R.string.auth_bootstrap_timeout),
                                "bootstrap_timeout");
                    } else {
                        // Waits at most one second but never past the deadline: 400 ms remaining
                        // gives a 400 ms delay, so the timeout fires promptly.
                        handler.postDelayed(this, Math.min(1_000L, remaining));
                    }
                }
                return;
            }
            default: {
                EntitlementManager manager = EntitlementManager.instance;
                MainService svc = this.service;
                // A lost token while ticking stops the VPN at once with "login_required".
                if (EntitlementManager.getToken(svc) == null) {
                    Log2.info(null, "MainService", "login ended while VPN was active → stopping");
                    svc.stopVpn("unexpected", "login_required");
                } else if (svc.hasTunnel() && TunnelFactory.vpnManager.state == 2) {
                    // Usage is accumulated before the quota check, so the remaining seconds
                    // include this tick.
                    svc.accumulateUsage();
                    if (!EntitlementManager.hasLifetimeAccess(svc)
                            && manager.remainingSeconds(svc) <= 0) {
                        Log2.info(null, "MainService", "free quota exhausted → stopping VPN");
                        manager.reportEvent(svc, "quota_exhausted", svc.lastState, 1L);
                        svc.sendBroadcast(new Intent("com.com.zalreza.quota.exhausted"));
                        svc.stopVpn("unexpected", "quota_exhausted");
                    } else {
                        svc.handler.postDelayed(this, 1_000L);
                    }
                } else {
                    // With the tunnel gone, the tick bookkeeping is zeroed and the task is not
                    // re-posted.
                    svc.lastTickTime = 0L;
                    svc.leftoverMillis = 0L;
                }
                return;
            }
        }
    }
}
