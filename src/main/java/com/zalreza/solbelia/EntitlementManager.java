/*
 * Keeps a signed-in account's entitlement, daily quota and connection analytics in step with an
 * account service on Android. applyLoginResponse stores the token, account id, VIP and lifetime
 * flags and quota day in the "ENTITLEMENT" preferences, anchors a server clock, and merges the
 * server's totals into the QuotaUsageLedger. recordUsage adds seconds to that ledger, scheduleSync
 * hands JSON snapshots of it to a single-thread executor, and tryUploadUsage sends one pending
 * batch at a time, which handleUsageResponse then acknowledges. Each request gets an epoch from
 * tokenGuard, so a response that belongs to a replaced session is dropped. The ledger,
 * pending-event map and upload flags are shared state that is changed inside synchronized (lock)
 * blocks.
 */
package com.zalreza.solbelia;

import app.connection.ConnectionSession;
import app.core.ContextHolder;
import app.net.CallDispatcher;
import app.relay.RelayTunnel;
import app.reward.RewardFailure;
import app.ui.CallbackPost;
import app.util2.CryptoUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.net.MainService;

import java.util.EnumMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.net.BackoffState;
import app.net.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached through the shared instance field. Connection events are stored in preferences before
 * they are delivered, so an event that is never sent stays stored until it is delivered, goes
 * stale or its account changes.
 */
public final class EntitlementManager {
    /**
     * Media type given to CryptoUtils.createBody for every POST body built in this class.
     */
    public static final MediaType JSON_MEDIA_TYPE =
        MediaType.parse("application/json; charset=utf-8");
    public static final EntitlementManager instance = new EntitlementManager();

    /**
     * Every request goes through this client via newCall(...).enqueue in executeWithTimestamp. It
     * has 15 s connect and write timeouts, a 20 s read timeout, and a StatManager interceptor that
     * is given this manager.
     */
    public final BackoffState httpClient = new BackoffState(new OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(20L, TimeUnit.SECONDS)
        .writeTimeout(15L, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor(new StatManager(this))
        .build());
    /**
     * Main-looper handler. Failure notices, callbacks, account refresh tasks and delayed retries
     * are posted here, and clearSession removes a pending retryTask from it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards the ledger, pendingByEvent, uploadInFlight, pendingRequestId, usageToken and the
     * quota clock across the UI, the network callbacks and the executor.
     */
    public final Object lock = new Object();
    /**
     * Hands out an epoch per request in beginRequest and checks it again, together with the
     * Authorization header, in isCurrentSession and handleUnauthorized. clearSession bumps its
     * generation counter.
     */
    public final AttemptCounter tokenGuard = new AttemptCounter();
    public final Gson gson = new Gson();
    /**
     * With one worker thread, the DownloadTasks queued by scheduleSync run one at a time, in the
     * order they were submitted.
     */
    public final ExecutorService executor =
        Executors.newSingleThreadExecutor();
    /**
     * Once applyLoginResponse anchors it, this maps elapsedRealtime to server wall time, so
     * today() and recordUsage follow the server's day rather than the device clock.
     */
    public final QuotaClock quotaClock = new QuotaClock();
    /**
     * For each event kind, a UsageRecord whose key is the session id already tried and whose
     * updatedAt is compared with the current time as the earliest moment to retry.
     */
    public final EnumMap<PendingEvent, UsageRecord> pendingByEvent =
        new EnumMap<>(PendingEvent.class);
    /**
     * Stays null until resolveAccountId loads or creates it. scheduleSync returns without doing
     * anything while it is null.
     */
    public QuotaUsageLedger ledger;
    /**
     * Set in applyLoginResponse only when the quota clock was anchored and an account generation
     * came back. tryUploadUsage uploads only while the stored token equals this value.
     */
    public String usageToken;
    /**
     * Set just before an analytics event is handed to execute. While it is true,
     * uploadPendingEvent returns at once, so only one stored event is in flight. clearSession
     * resets it.
     */
    public boolean uploadInFlight;
    /**
     * requestId of the usage batch waiting for a response. While it is set, tryUploadUsage starts
     * nothing new, and handleUsageResponse ignores responses for any other batch.
     */
    public String pendingRequestId;
    /**
     * Set before an account refresh task (EntitlementTask mode 0) is posted, so a second refresh
     * is not queued while the flag stays true.
     */
    public boolean accountRetryPending;
    /**
     * Shift exponent for scheduleRetry's backoff. It is reset to 0 after a batch is acknowledged.
     */
    public int retryAttempt;
    /**
     * The delayed retry task from scheduleRetry. While it is non-null, both new retries and
     * tryUploadUsage are blocked.
     */
    public EntitlementTask retryTask;
    /**
     * elapsedRealtime at the last sync started by recordUsage. It limits those syncs to one every
     * 5 s.
     */
    public long lastSyncElapsedMs;

    public EntitlementManager() {
    }

    /**
     * Goes through the application context, so activities and services all reach the same
     * "ENTITLEMENT" file.
     */
    public static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
            .getSharedPreferences("ENTITLEMENT",
                Context.MODE_PRIVATE);
    }

    public static String getToken(Context ctx) {
        return prefs(ctx).getString("token", null);
    }

    public static boolean isLoggedIn(Context ctx) {
        // Only checks that a token is stored, not that the server still accepts it.
        return getToken(ctx) != null;
    }

    /**
     * vipExpiry is in epoch seconds and must be strictly in the future. For example, with the
     * clock at 5,000,000 ms (5000 s), a vipExpiry of 5001 grants access and 5000 does not.
     */
    public static boolean hasLifetimeAccess(Context ctx) {
        return prefs(ctx).getBoolean("lifetime", false)
            || prefs(ctx).getLong("vipExpiry", 0)
                > System.currentTimeMillis() / 1000L;
    }

    /**
     * Sends a single analytics event straight away, with no persistence, no callback and no retry
     * tracking. The event is skipped when no token is stored.
     */
    public final void reportEvent(Context ctx, String name, String dimension, long value) {
        String token = getToken(ctx);
        if (token == null || token.isEmpty()) return;
        // Clamps the value to 0..604,800,000, which is seven days in milliseconds. For example, -5
        // becomes 0 and 1,000,000,000 becomes 604,800,000.
        long safeValue = Math.max(0L, Math.min(value, 7L * 24 * 3600 * 1000));
        String url = "https://account-cn.service.example/account/analytics";
        // The body is built by hand, so name and dimension go through escapeJson to keep quotes
        // and backslashes from breaking the JSON.
        String body = "{\"event\":{\"name\":\"" + escapeJson(name)
            + "\",\"dimension\":\"" + escapeJson(dimension)
            + "\",\"value\":" + safeValue + "}}";
        Request.Builder request = new Request.Builder()
            .url(url)
            .header("Authorization", "" + token)
            .method("POST",
                CryptoUtils.createBody(JSON_MEDIA_TYPE, body));
        execute(ctx, request.build(), false, null, 0);
    }

    /**
     * Builds a ConnectionSession for one event and stores it in preferences under lock. It
     * attempts delivery through uploadPendingEvent only after that write has succeeded.
     */
    public final void recordEvent(
        Context ctx, PendingEvent kind, String mode, long durationSeconds) {
        Context app = ctx.getApplicationContext();
        long now = System.currentTimeMillis();
        synchronized (lock) {
            String oldToken = getToken(app);
            String accountId = prefs(app).getString("accountId", null);
            // Without a token the event is stored with a blank account id. applyLoginResponse
            // later binds such events to the account that signs in.
            if (oldToken == null || oldToken.isEmpty()
                || accountId == null) accountId = "";
            // A new connect attempt discards any stored connect-success event and its in-memory
            // retry record.
            if (kind == PendingEvent.CONNECT_ATTEMPT) {
                clearConnectSuccess(app);
            }
            boolean disconnect = kind == PendingEvent.CONNECTION_DISCONNECT;
            ConnectionSession session = null;
            // For a disconnect, the mode argument carries the reason and the value is fixed at 1.
            if (disconnect) {
                String reason = ConnectionSession.normalizeReason(mode);
                if (ConnectionSession.isKnownReason(reason) && now > 0L) {
                    session = new ConnectionSession(
                        UUID.randomUUID().toString().toLowerCase(Locale.US),
                        reason,
                        1L,
                        now,
                        accountId,
                        false,
                        0L,
                        0L,
                        false,
                        "",
                        "",
                        0L,
                        0L);
                }
            } else {
                String normalized = ConnectionSession.normalizeMode(mode);
                if (ConnectionSession.isValidMode(normalized) && now > 0L) {
                    String eventId = UUID.randomUUID().toString()
                        .toLowerCase(Locale.US);
                    // The duration goes through clampDuration before it is stored, both here and
                    // when it is loaded back.
                    long value = ConnectionSession.clampDuration(durationSeconds);
                    session = new ConnectionSession(
                        eventId, normalized, value, now, accountId, false,
                        0L, 0L, false, "", "", 0L, 0L);
                }
            }
            // session stays null when the mode or reason fails validation. A failed commit or a
            // full session queue also stops delivery here.
            if (session == null || !persistEvent(app, kind, session)) {
                Log.w("Entitlement",
                    kind.eventName + " was not persisted; delivery skipped");
                return;
            }
            // A retry record left by an older session of this kind is dropped, so the new event
            // does not inherit its retry wait.
            UsageRecord current = pendingByEvent.get(kind);
            if (current != null && !session.sessionId.equals(current.key)) {
                pendingByEvent.remove(kind);
            }
        }
        // Called after the lock is released, because uploadPendingEvent takes the lock itself.
        uploadPendingEvent(app);
    }

    /**
     * Non-positive amounts are ignored. Seconds are filed under server time when the clock is
     * anchored, and under the ledger's current day for the account otherwise.
     */
    public final void recordUsage(MainService service, int seconds) {
        if (seconds <= 0) return;
        synchronized (lock) {
            String accountId = resolveAccountId(service);
            if (quotaClock.anchored) {
                ledger.recordInterval(accountId,
                    quotaClock.toServerTime(SystemClock.elapsedRealtime()),
                    seconds);
            } else {
                ledger.record(accountId, ledger.day(accountId), seconds);
            }
            long nowElapsed = SystemClock.elapsedRealtime();
            // Throttles syncing. For example, with the last sync at 10,000 ms, a call at 14,999 ms
            // does not sync, while one at 15,000 ms syncs and stores 15,000.
            if (nowElapsed - lastSyncElapsedMs >= 5_000L) {
                scheduleSync(service, null);
                lastSyncElapsedMs = nowElapsed;
            }
        }
    }

    /**
     * Posts the body unchanged, without an Authorization header. beginRequest recognises the login
     * path and clears usageToken, so usage uploads pause until the response is applied.
     */
    public final void login(LoginActivity activity, String body,
        RewardPersistCallback callback) {
        Request.Builder request = new Request.Builder()
            .url("https://account.service.example/account/login")
            .method("POST",
                CryptoUtils.createBody(JSON_MEDIA_TYPE, body));
        execute(activity, request.build(), true, new RelayTunnel(8, callback), 0);
    }

    /**
     * Without a token, RewardFailure(2, callback) is posted to the main thread and no request is
     * made.
     */
    public final void fetchAccountState(Context ctx, RewardPersistCallback callback) {
        String token = getToken(ctx);
        if (token == null) {
            mainHandler.post(new RewardFailure(2, callback));
            return;
        }
        Request.Builder request = new Request.Builder()
            .url("https://account.service.example/account/state")
            .header("Authorization", "" + token)
            .method("GET", null);
        execute(ctx, request.build(), true, new RelayTunnel(8, callback), 0);
    }

    /**
     * Rejected the same way as fetchAccountState when there is no token. Otherwise each call sends
     * a fresh random UUID in its body.
     */
    public final void requestReward(Context ctx, RewardPersistCallback callback) {
        if (getToken(ctx) == null) {
            Log.w("SolbeLiaRewardTrace",
                "reward rejected; reason=login_required");
            mainHandler.post(new RewardFailure(2, callback));
            return;
        }
        String payload = ""
            + UUID.randomUUID().toString()
            + "\"}";
        RelayTunnel callbackWrapper = new RelayTunnel(8, callback);
        // The token is read a second time, and a null is sent as an empty Authorization value.
        String oldToken = getToken(ctx);
        Request.Builder request = new Request.Builder()
            .url("https://account.service.example/account/reward")
            .header("Authorization", "" + (oldToken == null ? "" : oldToken))
            .method("POST",
                CryptoUtils.createBody(JSON_MEDIA_TYPE, payload));
        execute(ctx, request.build(), true, callbackWrapper, 0);
    }

    /**
     * Clears the session without setting the sessionExpired flag, then removes the saved "User"
     * from the LOGIN_USER preferences.
     */
    public final void logout(FragmentActivity activity) {
        Context appContext = activity.getApplicationContext();
        synchronized (lock) {
            clearSession(appContext, false);
        }
        appContext.getSharedPreferences("LOGIN_USER",
            Context.MODE_PRIVATE)
            .edit()
            .remove("User")
            .apply();
    }

    /**
     * Lifetime or active VIP returns Integer.MAX_VALUE. Otherwise the result is bonus + 3600 -
     * used, floored at 0. For example, bonus 600 and used 3900 give 300.
     */
    public final int remainingSeconds(Context ctx) {
        if (hasLifetimeAccess(ctx)) return Integer.MAX_VALUE;
        return Math.max(0,
            readUsage(ctx, "bonusSeconds") + 3600
                - readUsage(ctx, "usedSeconds"));
    }

    /**
     * 3600 free seconds minus the seconds used. For example, used 1200 gives 2400, and used 4000
     * gives 0.
     */
    public final int remainingFreeSeconds(FragmentActivity activity) {
        if (hasLifetimeAccess(activity)) return Integer.MAX_VALUE;
        return Math.max(0, 3600 - readUsage(activity, "usedSeconds"));
    }

    /**
     * Usage beyond the 3600 free seconds is charged to the bonus. For example, used 4000 and bonus
     * 600 give an overage of 400, leaving 200.
     */
    public final int remainingBonusSeconds(FragmentActivity activity) {
        if (hasLifetimeAccess(activity)) return Integer.MAX_VALUE;
        int freeOverage = Math.max(0,
            readUsage(activity, "usedSeconds") - 3600);
        return Math.max(0, readUsage(activity, "bonusSeconds") - freeOverage);
    }

    /**
     * Callers shown here hold lock. The account id is read, and the ledger frozen and synced,
     * before the preferences are cleared, because clearing them erases that id.
     */
    public final void clearSession(Context ctx, boolean expired) {
        if (ledger != null) {
            String accountId = prefs(ctx).getString("accountId", null);
            if (accountId != null) ledger.freeze(accountId);
            scheduleSync(ctx, null);
        }
        // Cancels any delayed usage retry, so it cannot fire with the old session's state.
        EntitlementTask pendingRetry = this.retryTask;
        if (pendingRetry != null) mainHandler.removeCallbacks(pendingRetry);
        retryTask = null;
        usageToken = null;
        AttemptCounter guard = this.tokenGuard;
        synchronized (guard) {
            // Invalidates requests issued for the previous session.
            guard.generation += 1L;
        }
        // clear() wipes the whole "ENTITLEMENT" file, including the token, account id and every
        // stored pending event. Only sessionExpired is written back, and only when expired is
        // true.
        SharedPreferences.Editor editor =
            prefs(ctx).edit().clear();
        if (expired) editor.putBoolean("sessionExpired", true);
        editor.apply();
        // In-flight and per-event retry state are reset, so the next session starts delivery
        // fresh.
        uploadInFlight = false;
        pendingByEvent.clear();
    }

    /**
     * Any key other than "usedSeconds" returns the bonus balance. resolveAccountId also makes sure
     * the ledger is loaded first.
     */
    public final int readUsage(Context ctx, String key) {
        synchronized (lock) {
            String accountId = resolveAccountId(ctx);
            return "usedSeconds".equals(key)
                ? ledger.used(accountId)
                : ledger.bonus(accountId);
        }
    }

    /**
     * Loads the ledger lazily from QUOTA_LEDGER_V1. An empty or unparseable saved value leaves a
     * fresh QuotaUsageLedger, so ledger is never null after this call.
     */
    public final String resolveAccountId(Context ctx) {
        if (ledger == null) {
            try {
                ledger = gson.fromJson(ctx.getApplicationContext()
                        .getSharedPreferences("QUOTA_LEDGER_V1",
                            Context.MODE_PRIVATE)
                        .getString("ledger", ""),
                    QuotaUsageLedger.class);
            } catch (RuntimeException e) {
                Log.w("Entitlement", "Invalid saved quota ledger", e);
            }
            if (ledger == null) ledger = new QuotaUsageLedger();
        }
        String accountId = prefs(ctx).getString("accountId", null);
        // Use without an account id is counted under the "@guest" bucket.
        if (accountId == null || accountId.isEmpty()) accountId = "@guest";
        // The first time an account is seen, it is seeded from the flat usedSeconds and
        // bonusSeconds keys and their day. An invalid day falls back to today().
        if (!ledger.hasAccount(accountId)) {
            SharedPreferences p = ctx.getApplicationContext()
                    .getSharedPreferences("ENTITLEMENT",
                        Context.MODE_PRIVATE);
            String day = p.getString("quotaDay",
                p.getString("usedDay", today()));
            if (!QuotaUsageLedger.validDay(day)) day = today();
            ledger.seed(accountId, day,
                p.getInt("usedSeconds", 0),
                p.getInt("bonusSeconds", 0));
        }
        String accountGeneration = ctx.getApplicationContext()
            .getSharedPreferences("ENTITLEMENT",
                Context.MODE_PRIVATE)
            .getString("accountGeneration", "");
        // The ledger is synced whenever bindGeneration reports a change for the stored account
        // generation.
        if (ledger.bindGeneration(accountId, accountGeneration, today())) {
            scheduleSync(ctx, null);
        }
        // The ledger is normalised to a new day only against the anchored server clock, never
        // against the device clock.
        if (quotaClock.anchored
            && ledger.normalize(accountId, today())) {
            scheduleSync(ctx, null);
        }
        return accountId;
    }

    /**
     * Uses server time mapped from elapsedRealtime when anchored, so changing the device clock
     * does not move the quota day. Otherwise it uses the device wall clock.
     */
    public final String today() {
        return quotaClock.anchored
            ? QuotaUsageLedger.dayAt(quotaClock.toServerTime(
                SystemClock.elapsedRealtime()))
            : QuotaUsageLedger.dayAt(System.currentTimeMillis());
    }

    /**
     * Serialises the ledger on the calling thread. The DownloadTask therefore gets a fixed
     * snapshot, and changes made afterwards are not included in it.
     */
    public final void scheduleSync(Context ctx, SyncCallback callback) {
        if (ledger == null) return;
        Context appCtx = ctx.getApplicationContext();
        String json = gson.toJson(ledger);
        executor.execute(new DownloadTask(this, appCtx, json, callback, 0));
    }

    /**
     * Sends at most one usage batch at a time. It stops while a batch is awaiting a response or a
     * retry is scheduled, and when the account id or token is missing.
     */
    public final void tryUploadUsage(Context ctx) {
        if (pendingRequestId != null || retryTask != null) return;
        String accountId = prefs(ctx).getString("accountId", null);
        String currentToken = ctx.getApplicationContext()
            .getSharedPreferences("ENTITLEMENT",
                Context.MODE_PRIVATE)
            .getString("token", null);
        if (accountId == null || currentToken == null) return;
        // If the stored token was not confirmed by an anchored login, or the server protocol is
        // below 1, one account refresh is queued instead of uploading.
        if (!currentToken.equals(usageToken)
            || ctx.getApplicationContext()
                .getSharedPreferences("ENTITLEMENT",
                    Context.MODE_PRIVATE)
                .getInt("usageProtocol", 0) < 1) {
            if (!accountRetryPending) {
                accountRetryPending = true;
                mainHandler.post(
                    new EntitlementTask(this, ctx, 0));
            }
            return;
        }
        QuotaUsageLedger.Batch batch = ledger.firstPending(accountId);
        if (batch == null) return;
        String accountGeneration = ctx.getApplicationContext()
            .getSharedPreferences("ENTITLEMENT",
                Context.MODE_PRIVATE)
            .getString("accountGeneration", "");
        // No upload happens without a known account generation. A batch tagged with a different
        // generation is also held back.
        if (accountGeneration.isEmpty()) return;
        if (batch.accountGeneration != null
            && !batch.accountGeneration.isEmpty()
            && !batch.accountGeneration.equals(accountGeneration)) return;
        String payload = "" + batch.seconds
            + ",\"requestId\":\"" + escapeJson(batch.requestId) + "\""
            + ",\"quotaDay\":\"" + escapeJson(batch.quotaDay) + "\""
            + ",\"accountGeneration\":\""
            + escapeJson(accountGeneration) + "\"}";
        Request.Builder request = new Request.Builder()
            .url("https://account.service.example/account/usage")
            .header("Authorization", "" + currentToken)
            .method("POST",
                CryptoUtils.createBody(JSON_MEDIA_TYPE, payload));
        Request requestObject = request.build();
        // The epoch is taken before the sync. pendingRequestId is set first so that overlapping
        // calls return early, and the built request goes to the SyncCallback instead of being sent
        // here.
        long epoch = beginRequest(requestObject);
        pendingRequestId = batch.requestId;
        scheduleSync(ctx, new SyncCallback(
            epoch, requestObject, ctx, this, batch));
    }

    /**
     * Gets a fresh epoch from beginRequest for this request, then delegates.
     */
    public final void execute(Context ctx, Request request, boolean force,
        AccountCallback callback, int attempt) {
        executeWithTimestamp(ctx, request, force, callback, attempt,
            beginRequest(request));
    }

    /**
     * If the token or epoch no longer match, the callback gets "session_changed" and nothing is
     * sent. Otherwise the call is enqueued asynchronously with a RetryingCallback that carries the
     * attempt number and epoch.
     */
    public final void executeWithTimestamp(Context ctx, Request request,
        boolean force, AccountCallback callback, int attempt,
        long epoch) {
        synchronized (lock) {
            if (!isCurrentSession(ctx, request, epoch)) {
                postFailure(callback, false, "session_changed");
                return;
            }
        }
        httpClient.newCall(request).enqueue(new RetryingCallback(
            attempt, epoch, request, ctx, callback, this, force));
    }

    /**
     * A login request clears usageToken and asks tokenGuard for a login epoch. Every other request
     * gets the epoch for the current session.
     */
    public final long beginRequest(Request request) {
        synchronized (lock) {
            boolean login = "/account/login".equals(
                request.url().encodedPath());
            if (login) usageToken = null;
            return tokenGuard.epochFor(login);
        }
    }

    /**
     * Compares the request's Authorization header and epoch with the stored token through
     * tokenGuard.claim. The callers shown here hold lock.
     */
    public final boolean isCurrentSession(Context ctx, Request request,
        long epoch) {
        String authorization = request.header("Authorization");
        return tokenGuard.claim(authorization,
            getToken(ctx), epoch);
    }

    /**
     * Freezes the current account's ledger, syncs it and then tries an upload, all under lock.
     */
    public final void freezeAndSync(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        synchronized (lock) {
            String accountId = resolveAccountId(appCtx);
            ledger.freeze(accountId);
            scheduleSync(appCtx, null);
            tryUploadUsage(appCtx);
        }
    }

    /**
     * Selects at most one stored event, trying kinds in PendingEvent declaration order. It marks
     * that event in flight under lock, builds its JSON outside the lock, and sends it with a
     * CallDispatcher.
     */
    public final void uploadPendingEvent(Context ctx) {
        // Makes sure an installation id exists before events are sent.
        installationId();
        Context app = ctx.getApplicationContext();
        String token;
        long now;
        PendingEvent kind = null;
        ConnectionSession session;
        synchronized (lock) {
            token = getToken(app);
            String accountId = app.getApplicationContext()
                .getSharedPreferences("ENTITLEMENT", Context.MODE_PRIVATE)
                .getString("accountId", null);
            // Nothing is delivered until both a token and an account id are stored.
            if (token == null || token.isEmpty()
                || accountId == null || accountId.isEmpty()) return;
            now = System.currentTimeMillis();
            if (uploadInFlight) return;
            session = null;
            for (PendingEvent candidate : PendingEvent.values()) {
                ConnectionSession candidateSession =
                    loadEvent(app, candidate);
                if (candidateSession == null) continue;
                // A stale event is deleted. A stale connect attempt also takes any stored
                // connect-success event with it.
                if (candidateSession.isStale(now)) {
                    clearPending(
                        app, candidate, candidateSession.sessionId);
                    if (candidate == PendingEvent.CONNECT_ATTEMPT) {
                        clearConnectSuccess(app);
                    }
                    continue;
                }
                // An event not yet bound to an account stops delivery.
                if (candidateSession.accountId.isEmpty()) return;
                // An event recorded under a different account is discarded rather than sent with
                // this token.
                String eventAccountId = candidateSession.accountId;
                if (eventAccountId.isEmpty()
                    || !eventAccountId.equals(accountId)) {
                    clearPending(
                        app, candidate, candidateSession.sessionId);
                    if (candidate == PendingEvent.CONNECT_ATTEMPT) {
                        clearConnectSuccess(app);
                    }
                    continue;
                }
                // A record for this same session whose updatedAt is still in the future means an
                // earlier try is still waiting for its retry time.
                UsageRecord current = pendingByEvent.get(candidate);
                if (current != null
                    && candidateSession.sessionId.equals(current.key)
                    && now < current.updatedAt) {
                    // Still waiting to retry; only a mode event is skipped over.
                    if (candidate != PendingEvent.CONNECTION_MODE) {
                        return;
                    }
                    continue;
                }
                // The first eligible kind wins, so the enum order decides which event goes first.
                kind = candidate;
                session = candidateSession;
                break;
            }
            if (session == null) return;
            // Set before the lock is released, so a concurrent call returns at the uploadInFlight
            // check.
            uploadInFlight = true;
        }
        StringBuilder builder = new StringBuilder("{\"event\":");
        String event = kind.eventName;
        String eventJson = null;
        if ("connect_attempt".equals(event)
            || "connect_success".equals(event)
            || "connection_mode".equals(event)
            || "connection_end".equals(event)
            || "connection_disconnect".equals(event)
            || "connection_session".equals(event)) {
            // A connection_session payload includes the start time, last-seen time, disconnect
            // reason and cause, and byte counts, but only when the session has the latest traffic.
            if ("connection_session".equals(event)) {
                eventJson = !session.hasLatestTraffic ? null
                    : "" + session.sessionId
                        + "\",\"name\":\"connection_session\""
                        + ",\"dimension\":\""
                        + session.mode
                        + "\",\"value\":"
                        + session.durationSeconds
                        + ",\"occurredAtMs\":" + session.lastSeenAt
                        + ",\"startedAtMs\":" + session.startedAt
                        + "" + session.lastSeenAt
                        + ",\"disconnectReason\":\""
                        + session.reason
                        + "\",\"disconnectCause\":\""
                        + session.cause
                        + "\",\"uploadBytes\":"
                        + session.startUp
                        + ",\"downloadBytes\":"
                        + session.startDown + "}";
            } else {
                // Upload and download byte counts are added only to connection_end events that
                // were stored as deliverable.
                String usage = "connection_end".equals(event)
                    && session.deliverable
                    ? ",\"uploadBytes\":" + session.startUp
                        + ",\"downloadBytes\":" + session.startDown
                    : "";
                // occurredAtMs is the session's endedAt, which for single-slot events is the
                // CreatedAt time stored by persistEvent.
                eventJson = "" + session.sessionId
                    + "\",\"name\":\"" + event
                    + "\",\"dimension\":\"" + session.mode
                    + "\",\"value\":" + session.durationSeconds
                    + ",\"occurredAtMs\":" + session.endedAt
                    + usage + "}";
            }
        }
        String payload = builder.append(eventJson).append("}").toString();
        String url = "https://account-cn.service.example/account/analytics";
        Request.Builder request = new Request.Builder()
            .url(url)
            .header("Authorization", "" + token)
            .method("POST",
                CryptoUtils.createBody(JSON_MEDIA_TYPE, payload));
        // The request is sent with force off and attempt 2. The CallDispatcher gets the kind and
        // session so the outcome can be tied back to the stored event.
        execute(app, request.build(), false,
            new CallDispatcher(this, app, kind, session), 2);
    }

    /**
     * A null callback is ignored. Otherwise a UiNotifier carrying the message is posted to the
     * main thread.
     */
    public final void postFailure(AccountCallback callback,
        boolean force, String message) {
        if (callback == null) return;
        mainHandler.post(new UiNotifier(callback, message, 0, force));
    }

    /**
     * Reads the id from INSTALLATION_IDENTITY and checks again under synchronized (this), so
     * racing threads do not create two ids. It falls back to a legacy copy in "ENTITLEMENT" or a
     * new random UUID, and returns "unknown" when no context is held.
     */
    public final String installationId() {
        Context app = ContextHolder.context;
        if (app == null) return "unknown";
        SharedPreferences prefs = app.getSharedPreferences(
            "INSTALLATION_IDENTITY", Context.MODE_PRIVATE);
        String id = prefs.getString("installationId", null);
        if (id != null && id.matches(
            "")) return id;
        synchronized (this) {
            id = prefs.getString("installationId", null);
            if (id != null && id.matches(
                "")) return id;
            SharedPreferences legacy = app.getApplicationContext()
                .getSharedPreferences("ENTITLEMENT", Context.MODE_PRIVATE);
            id = legacy.getString("installationId", null);
            if (id == null || !id.matches("")) {
                id = UUID.randomUUID().toString();
            }
            // commit() writes synchronously. The legacy copy is removed only when that write
            // succeeded, so a failed write still leaves the id recoverable.
            if (prefs.edit().putString("installationId", id).commit()) {
                legacy.edit().remove("installationId").apply();
            }
            return id;
        }
    }

    /**
     * Exponential backoff, where each call increments retryAttempt. Attempts 0 to 4 wait 2, 4, 8,
     * 16 and 32 s. From attempt 5 on, 2000 << 5 = 64,000 ms is capped to 60,000 ms.
     */
    public final void scheduleRetry(Context ctx) {
        if (retryTask != null || getToken(ctx) == null) return;
        long delay = Math.min(60_000L, 2_000L
            << Math.min(retryAttempt++, 5));
        EntitlementTask task = retryTask = new EntitlementTask(this, ctx, 1);
        mainHandler.postDelayed(task, delay);
    }

    public final void postCallback(RelayTunnel callback, boolean success,
        String message, String server) {
        mainHandler.post(new CallbackPost(
            callback, success, message, server, 2));
    }

    /**
     * Connection sessions go into a JSON array, where an id already present returns true without a
     * write. Every other kind has one slot of prefixed keys, so a newer event replaces the older
     * one of the same kind.
     */
    public static boolean persistEvent(
        Context ctx, PendingEvent kind, ConnectionSession session) {
        if (kind == PendingEvent.CONNECTION_SESSION) {
            Context app = ctx.getApplicationContext();
            SharedPreferences prefs = prefs(app);
            JSONArray raw = loadPendingSessions(prefs);
            JSONArray retained = new JSONArray();
            for (int i = 0; i < raw.length(); i++) {
                JSONObject entry = raw.optJSONObject(i);
                ConnectionSession existing = parseSession(entry);
                // Entries that no longer parse are left out of the rewritten array.
                if (existing == null) continue;
                if (existing.sessionId.equals(session.sessionId)) return true;
                retained.put(entry);
            }
            // The queue holds at most 256 sessions. Returning false makes recordEvent log the
            // event and skip delivery.
            if (retained.length() >= 256) {
                Log.w("Entitlement", "pending connection session queue is full");
                return false;
            }
            retained.put(encodeSession(session));
            return app.getSharedPreferences(
                    "ENTITLEMENT", Context.MODE_PRIVATE)
                .edit()
                .putString("pendingConnectionSessionsV1",
                    retained.toString())
                .commit();
        }
        SharedPreferences.Editor editor = ctx.getApplicationContext()
            .getSharedPreferences("ENTITLEMENT", Context.MODE_PRIVATE)
            .edit()
            .putString(kind.pendingKey + "EventId", session.sessionId)
            .putString(kind.pendingKey + "Mode", session.mode)
            .putLong(kind.pendingKey + "Value", session.durationSeconds)
            .putLong(kind.pendingKey + "CreatedAt", session.endedAt)
            .putString(kind.pendingKey + "AccountId", session.accountId);
        // Byte counts are kept only for deliverable sessions. Otherwise any old counts are
        // removed, so they are not attached to the new event.
        if (session.deliverable) {
            editor.putLong(kind.pendingKey + "UploadBytes", session.startUp)
                .putLong(kind.pendingKey + "DownloadBytes", session.startDown);
        } else {
            editor.remove(kind.pendingKey + "UploadBytes")
                .remove(kind.pendingKey + "DownloadBytes");
        }
        return editor.commit();
    }

    /**
     * For connection sessions, returns the first entry in the stored array that parses. For the
     * other kinds, rebuilds the single slot and returns null when the id is missing or rejected,
     * the mode or reason is invalid, or createdAt is not positive.
     */
    public static ConnectionSession loadEvent(
        Context ctx, PendingEvent kind) {
        SharedPreferences prefs = prefs(ctx);
        if (kind == PendingEvent.CONNECTION_SESSION) {
            JSONArray raw = loadPendingSessions(prefs);
            for (int i = 0; i < raw.length(); i++) {
                ConnectionSession parsed = parseSession(raw.optJSONObject(i));
                if (parsed != null) return parsed;
            }
            return null;
        }
        // A connection_end slot holding both byte keys loads as deliverable. Without them it falls
        // through to the plain path, with deliverable false.
        if (kind == PendingEvent.CONNECTION_END
            && prefs.contains(kind.pendingKey + "UploadBytes")
            && prefs.contains(kind.pendingKey + "DownloadBytes")) {
            String id = prefs.getString(kind.pendingKey + "EventId", null);
            String rawMode = prefs.getString(kind.pendingKey + "Mode", null);
            long rawValue = prefs.getLong(kind.pendingKey + "Value", 0L);
            long upload = prefs.getLong(kind.pendingKey + "UploadBytes", 0L);
            long download = prefs.getLong(kind.pendingKey + "DownloadBytes", 0L);
            long createdAt = prefs.getLong(kind.pendingKey + "CreatedAt", 0L);
            String accountId = prefs.getString(kind.pendingKey + "AccountId", "");
            String mode = ConnectionSession.normalizeMode(rawMode);
            if (id == null || !id.matches("")
                || !ConnectionSession.isValidMode(mode)
                || createdAt <= 0L) return null;
            return new ConnectionSession(id, mode,
                ConnectionSession.clampDuration(rawValue), createdAt, accountId,
                true, upload, download, false, "", "", 0L, 0L);
        }
        if (kind == PendingEvent.CONNECTION_DISCONNECT) {
            String id = prefs.getString(kind.pendingKey + "EventId", null);
            // Disconnect events store their reason under the Mode key, so it is normalised as a
            // reason here.
            String rawReason = prefs.getString(kind.pendingKey + "Mode", null);
            long rawValue = prefs.getLong(kind.pendingKey + "Value", 0L);
            long createdAt = prefs.getLong(kind.pendingKey + "CreatedAt", 0L);
            String accountId = prefs.getString(kind.pendingKey + "AccountId", "");
            String reason = ConnectionSession.normalizeReason(rawReason);
            if (id == null || !id.matches("")
                || !ConnectionSession.isKnownReason(reason)
                || createdAt <= 0L) return null;
            return new ConnectionSession(id, reason,
                ConnectionSession.clampDuration(rawValue), createdAt, accountId,
                false, 0L, 0L, false, "", "", 0L, 0L);
        }
        String id = prefs.getString(kind.pendingKey + "EventId", null);
        String rawMode = prefs.getString(kind.pendingKey + "Mode", null);
        long rawValue = prefs.getLong(kind.pendingKey + "Value", 0L);
        long createdAt = prefs.getLong(kind.pendingKey + "CreatedAt", 0L);
        String accountId = prefs.getString(kind.pendingKey + "AccountId", "");
        String mode = ConnectionSession.normalizeMode(rawMode);
        if (id == null || !id.matches("")
            || !ConnectionSession.isValidMode(mode)
            || createdAt <= 0L) return null;
        return new ConnectionSession(id, mode,
            ConnectionSession.clampDuration(rawValue), createdAt, accountId,
            false, 0L, 0L, false, "", "", 0L, 0L);
    }

    /**
     * For connection sessions, removes the matching entry; a null id removes all of them, and
     * unparseable entries are dropped either way. A single slot is cleared only if it still holds
     * the given id, so a newer event written in the meantime survives.
     */
    public static void clearPending(Context ctx, PendingEvent kind, String eventId) {
        if (kind == PendingEvent.CONNECTION_SESSION) {
            Context app = ctx.getApplicationContext();
            JSONArray raw = loadPendingSessions(prefs(app));
            JSONArray retained = new JSONArray();
            for (int i = 0; i < raw.length(); i++) {
                JSONObject entry = raw.optJSONObject(i);
                ConnectionSession session = parseSession(entry);
                if (session != null
                    && (eventId == null || !eventId.equals(session.sessionId))) {
                    retained.put(entry);
                }
            }
            app.getSharedPreferences("ENTITLEMENT", Context.MODE_PRIVATE)
                .edit()
                .putString("pendingConnectionSessionsV1", retained.toString())
                .commit();
            return;
        }
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(
            "ENTITLEMENT", Context.MODE_PRIVATE);
        String current = prefs.getString(kind.pendingKey + "EventId", null);
        if (eventId != null && !eventId.equals(current)) return;
        prefs.edit()
            .remove(kind.pendingKey + "EventId")
            .remove(kind.pendingKey + "Mode")
            .remove(kind.pendingKey + "Value")
            .remove(kind.pendingKey + "CreatedAt")
            .remove(kind.pendingKey + "AccountId")
            .remove(kind.pendingKey + "UploadBytes")
            .remove(kind.pendingKey + "DownloadBytes")
            .commit();
    }

    /**
     * Queues the same removals on the caller's editor without committing them. For connection
     * sessions, the whole array key is removed.
     */
    public static void clearEvent(
        SharedPreferences.Editor editor, PendingEvent kind) {
        if (kind == PendingEvent.CONNECTION_SESSION) {
            editor.remove("pendingConnectionSessionsV1");
            return;
        }
        editor.remove(kind.pendingKey + "EventId")
            .remove(kind.pendingKey + "Mode")
            .remove(kind.pendingKey + "Value")
            .remove(kind.pendingKey + "CreatedAt")
            .remove(kind.pendingKey + "AccountId")
            .remove(kind.pendingKey + "UploadBytes")
            .remove(kind.pendingKey + "DownloadBytes");
    }

    /**
     * Removes the stored connect-success event by its own id, then forgets its retry record.
     */
    public final void clearConnectSuccess(Context ctx) {
        ConnectionSession current =
            loadEvent(ctx, PendingEvent.CONNECT_SUCCESS);
        if (current != null) {
            clearPending(ctx, PendingEvent.CONNECT_SUCCESS,
                current.sessionId);
        }
        pendingByEvent.remove(PendingEvent.CONNECT_SUCCESS);
    }

    /**
     * A missing key reads as "[]", and unparseable JSON gives an empty array, so callers never see
     * an exception.
     */
    public static JSONArray loadPendingSessions(SharedPreferences prefs) {
        String value = prefs.getString("pendingConnectionSessionsV1", "[]");
        try {
            return new JSONArray(value != null ? value : "");
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Logs out only on a 401 whose request token and epoch are still current. The session is
     * cleared under lock; the "User" entry is then removed and a SESSION_EXPIRED broadcast,
     * limited to this app's package, is sent. Returns whether that happened.
     */
    public static boolean handleUnauthorized(EntitlementManager manager,
        Context ctx, Request request, int statusCode, long epoch) {
        boolean logout = false;
        Context app = ctx.getApplicationContext();
        synchronized (manager.lock) {
            String current = getToken(app);
            if (manager.tokenGuard.claim(request.header("Authorization"),
                current, epoch)
                && statusCode == 401
                && AttemptCounter.matches(
                    request.header("Authorization"), current)) {
                logout = true;
                manager.clearSession(app, true);
            }
        }
        if (!logout) return false;
        app.getSharedPreferences("LOGIN_USER", Context.MODE_PRIVATE)
            .edit()
            .remove("User")
            .apply();
        Log.w("Entitlement",
            "server rejected the current login; local session cleared");
        app.sendBroadcast(new Intent("com.zalreza.solbelia.action.SESSION_EXPIRED")
            .setPackage(app.getPackageName()));
        return true;
    }

    /**
     * Ignores responses for batches other than pendingRequestId. An acknowledged batch may update
     * the stored generation and the server totals, then leads to a sync, a backoff reset and the
     * next upload. Failures lead to a refresh, a pause or a retry.
     */
    public static void handleUsageResponse(EntitlementManager manager,
        Context ctx, Request request, long epoch,
        QuotaUsageLedger.Batch batch, JSONObject response) {
        synchronized (manager.lock) {
            if (!batch.requestId.equals(manager.pendingRequestId)) return;
            manager.pendingRequestId = null;
            if (response != null && manager.ledger.acknowledge(batch,
                    response.optString("usageRequestId", ""),
                    response.optInt("requestedSeconds", -1))) {
                // The acknowledgement counts even if the session has changed. The server's totals
                // and generation are applied only while the request still matches the current
                // token and epoch.
                if (manager.isCurrentSession(ctx, request, epoch)) {
                    String accountGeneration =
                        response.optString("accountGeneration", "");
                    if (!accountGeneration.isEmpty()) {
                        ctx.getApplicationContext()
                            .getSharedPreferences("ENTITLEMENT",
                                Context.MODE_PRIVATE)
                            .edit()
                            .putString("accountGeneration", accountGeneration)
                            .apply();
                    }
                    manager.ledger.merge(batch.accountId, accountGeneration,
                        response.optString("quotaDay", manager.today()),
                        response.optInt("usedSecondsToday", 0),
                        response.optInt("bonusSecondsToday", 0));
                }
                manager.scheduleSync(ctx, null);
                manager.retryAttempt = 0;
                manager.tryUploadUsage(ctx);
                return;
            }
            boolean current = manager.isCurrentSession(ctx, request, epoch);
            String error = response == null
                ? null : response.optString("error", "");
            boolean hasResponse = response != null;
            boolean hasUsageRequestId = response != null
                && response.has("usageRequestId");
            // When the session has changed, no retry is scheduled. tryUploadUsage then either
            // sends the next batch or queues a refresh.
            if (!current) {
                manager.tryUploadUsage(ctx);
                return;
            }
            // A generation mismatch clears usageToken, which pauses uploads, and queues one
            // account refresh.
            if ("account_generation_mismatch".equals(error)) {
                manager.usageToken = null;
                if (!manager.accountRetryPending) {
                    manager.accountRetryPending = true;
                    manager.mainHandler.post(
                        new EntitlementTask(manager, ctx, 0));
                }
                return;
            }
            // A response without usageRequestId sets usageProtocol to 0. tryUploadUsage then
            // queues refreshes instead of uploading.
            if (hasResponse && !hasUsageRequestId) {
                ctx.getApplicationContext()
                    .getSharedPreferences("ENTITLEMENT", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("usageProtocol", 0)
                    .apply();
                Log.w("Entitlement",
                    "Usage server lacks idempotent acknowledgements; pausing uploads");
                return;
            }
            // A missing response or any other error falls back to scheduleRetry's backoff.
            manager.scheduleRetry(ctx);
        }
    }

    public static void scheduleRequestRetry(EntitlementManager manager,
        Context ctx, Request request, boolean force, AccountCallback callback,
        int attempt, long epoch, String reason) {
        // The delay shrinks as attempt grows. Attempt 0 waits 3 × 350 = 1050 ms, attempt 1 waits
        // 700 ms, and attempt 2 or more waits 350 ms.
        long delay = Math.max(1, 3 - attempt) * 350L;
        Log.w("Entitlement", "retrying " + request.url()
            + " attempt=" + (4 - attempt) + " reason=" + reason);
        manager.mainHandler.postDelayed(new RetryRequestTask(
            attempt, epoch, request, ctx, callback, manager, force), delay);
    }

    /**
     * valid needs a non-empty token and a non-empty accountId in the response. Only a valid
     * response clears sessionExpired and binds unbound pending events.
     */
    public static void applyLoginResponse(EntitlementManager manager,
        Context ctx, JSONObject response) {
        String token = response.optString("token", null);
        String accountId = response.optString("accountId", "");
        boolean valid = token != null && !token.isEmpty()
            && response.has("accountId")
            && !accountId.isEmpty();
        synchronized (manager.lock) {
            String quotaDay = response.optString("quotaDay", manager.today());
            QuotaClock clock = manager.quotaClock;
            long resetAt = response.optLong("quotaResetAt", 0L);
            long serverNow = response.optLong("quotaServerNow", 0L);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            boolean quotaAnchored = true;
            // quotaServerNow comes in seconds and is scaled to milliseconds for the clock and
            // dayAt.
            long serverTimeMs = serverNow * 1000L;
            // The server clock is trusted only when its reset lies within a
            // day ahead and its current day matches the quota day.
            if (serverNow > 0L && resetAt > serverNow
                && resetAt - serverNow <= 86400L
                && QuotaUsageLedger.dayAt(serverTimeMs).equals(quotaDay)) {
                // An anchored clock never moves backwards. For example, if the current mapping
                // gives 1,000,000 ms and the server reports 999,000 ms, the anchor stays at
                // 1,000,000.
                if (clock.anchored) {
                    serverTimeMs = Math.max(serverTimeMs,
                        clock.toServerTime(elapsedRealtime));
                }
                clock.anchorServerTimeMs = serverTimeMs;
                clock.anchorElapsedMs = elapsedRealtime;
                clock.anchored = true;
            } else {
                quotaAnchored = false;
            }
            SharedPreferences.Editor editor = prefs(ctx).edit();
            // When the response has no accountId, the account id already stored is written back.
            editor
                .putString("accountId", response.optString("accountId",
                    ctx.getApplicationContext()
                        .getSharedPreferences("ENTITLEMENT",
                            Context.MODE_PRIVATE)
                        .getString("accountId", null)));
            // An empty or missing token does not overwrite the stored one.
            if (token != null && !token.isEmpty()) {
                editor.putString("token", token);
            }
            // Fields missing from the response reset the stored values: vipExpiry to 0, lifetime
            // to false, freeDailySeconds to 3600 and usageProtocol to 0.
            editor
                .putLong("vipExpiry",
                    response.optLong("vipExpiry", 0))
                .putBoolean("lifetime",
                    response.optBoolean("lifetime", false))
                .putInt("freeDailySeconds",
                    response.optInt("freeDailySeconds", 3600))
                .putInt("usageProtocol",
                    response.optInt("usageProtocol", 0));
            String accountGeneration = response.optString(
                "accountGeneration", "");
            // A valid login without a generation removes the stored one. An invalid response
            // leaves it as it was.
            if (!accountGeneration.isEmpty()) {
                editor.putString("accountGeneration", accountGeneration);
            } else if (valid) {
                editor.remove("accountGeneration");
            }
            if (QuotaUsageLedger.validDay(quotaDay)) {
                editor.putString("quotaDay", quotaDay);
            }
            // The editor has not been applied yet, so this loads the ledger and binds it using the
            // old stored account id and generation.
            manager.resolveAccountId(ctx);
            String ledgerAccountId = accountId.isEmpty() ? ctx.getApplicationContext()
                    .getSharedPreferences("ENTITLEMENT",
                        Context.MODE_PRIVATE)
                    .getString("accountId", null) : accountId;
            if (ledgerAccountId != null && !ledgerAccountId.isEmpty()) {
                // The ledger is aligned to the server's day only when the clock was anchored and
                // that day is also today().
                if (quotaAnchored && quotaDay.equals(manager.today())) {
                    manager.ledger.alignToServerDay(
                        ledgerAccountId, quotaDay);
                }
                manager.ledger.merge(ledgerAccountId,
                    accountGeneration, quotaDay,
                    response.optInt("usedSecondsToday", 0),
                    response.optInt("bonusSecondsToday", 0));
                manager.scheduleSync(ctx, null);
            }
            // Binds pending events that have no account to the newly signed-in account, and
            // discards the stale ones.
            if (valid) {
                editor.remove("sessionExpired");
                long now = System.currentTimeMillis();
                for (PendingEvent kind : PendingEvent.values()) {
                    if (kind == PendingEvent.CONNECTION_SESSION) continue;
                    ConnectionSession pending = loadEvent(ctx, kind);
                    if (pending == null || !pending.accountId.isEmpty()) continue;
                    if (pending.isStale(now)) {
                        clearEvent(editor, kind);
                    } else {
                        editor.putString(kind.pendingKey + "AccountId",
                            accountId);
                    }
                }
                rebindPendingSessions(ctx, accountId, now, editor);
            }
            editor.apply();
            // apply() updates the in-memory preferences at once, so this reads the new token.
            // Uploads resume only after an anchored login that returned a generation.
            if (quotaAnchored && !accountGeneration.isEmpty()) {
                manager.usageToken = ctx.getApplicationContext()
                    .getSharedPreferences("ENTITLEMENT", Context.MODE_PRIVATE)
                    .getString("token", null);
            }
        }
        // Runs outside the lock: delivers stored events, then freezes, syncs and uploads usage.
        manager.uploadPendingEvent(ctx);
        manager.freezeAndSync(ctx);
    }

    /**
     * Rewrites the session array on the caller's editor. Unparseable and stale entries are
     * dropped, and blank account ids are filled in, when accountId is non-empty.
     */
    public static void rebindPendingSessions(
        Context ctx, String accountId, long now,
        SharedPreferences.Editor editor) {
        JSONArray raw = loadPendingSessions(prefs(ctx));
        JSONArray retained = new JSONArray();
        for (int i = 0; i < raw.length(); i++) {
            JSONObject entry = raw.optJSONObject(i);
            ConnectionSession session = parseSession(entry);
            if (session == null || session.isStale(now)) continue;
            if (session.accountId.isEmpty() && !accountId.isEmpty()) {
                session = new ConnectionSession(session.sessionId,
                    session.mode, session.durationSeconds, session.endedAt,
                    accountId, session.deliverable, session.startUp,
                    session.startDown, session.hasLatestTraffic,
                    session.reason, session.cause, session.startedAt,
                    session.lastSeenAt);
            }
            retained.put(encodeSession(session));
        }
        editor.putString("pendingConnectionSessionsV1", retained.toString());
    }

    /**
     * Returns whatever ConnectionSession.create builds from the stored keys. A null object gives
     * null, and callers skip null results.
     */
    public static ConnectionSession parseSession(JSONObject object) {
        if (object == null) return null;
        String sessionId = object.optString("sessionId", null);
        String mode = object.optString("mode", null);
        String rawReason = object.optString("reason", null);
        String reason = ConnectionSession.normalizeReason(
            object.optString("reason", null));
        String defaultCause = "";
        if (!"manual".equals(reason)) {
            defaultCause = "";
            if (!"process_killed".equals(reason)) {
                defaultCause = "";
            }
        }
        return ConnectionSession.create(
            sessionId,
            mode,
            rawReason,
            object.optString("cause", defaultCause),
            object.optLong("startedAtMs", 0L),
            object.optLong("", 0L),
            object.optLong("uploadBytes", 0L),
            object.optLong("downloadBytes", 0L),
            object.optString("accountId", ""));
    }

    /**
     * Uses the keys that parseSession reads back. If a put fails, the problem is logged and the
     * partly filled object is returned.
     */
    public static JSONObject encodeSession(ConnectionSession session) {
        JSONObject object = new JSONObject();
        try {
            object.put("sessionId", session.sessionId);
            object.put("mode", session.mode);
            object.put("reason", session.reason);
            object.put("cause", session.cause);
            object.put("startedAtMs", session.startedAt);
            object.put("", session.lastSeenAt);
            object.put("uploadBytes", session.startUp);
            object.put("downloadBytes", session.startDown);
            object.put("accountId", session.accountId);
        } catch (Exception e) {
            Log.w("Entitlement", "could not encode connection session", e);
        }
        return object;
    }

    /**
     * Escapes through Gson's JSON string form, then strips the surrounding quotes. For example,
     * a"b becomes a\"b, and null becomes an empty string.
     */
    public static String escapeJson(String value) {
        String encoded = new JsonPrimitive(
            value == null ? "" : value).toString();
        return encoded.substring(1, encoded.length() - 1);
    }
}
