/*
 * Implements OkHttp's Callback for one send of an account request and holds everything needed to
 * send it again. Failures and retryable status codes reschedule through scheduleRequestRetry with
 * attempt lowered by one, so the chain ends when attempt reaches 0. Every other outcome ends in
 * exactly one postFailure call, which also reports success.
 */
package com.zalreza.solbelia;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Takes the answer to an account request sent by EntitlementManager.execute. A 401 to the
 * current token ends the session; network failures and 408/429/5xx answers are retried while
 * {@code attempt} > 0; an {"ok":true} answer to a login, state or reward request
 * ({@code applyAccount}) is saved as the account state if the session is still the one that sent
 * it. The callback, if any, then gets (null, true) or (error code, false) on the main thread.
 */
public final class RetryingCallback implements Callback {
    public final int attempt;
    public final long epoch;
    public final Request request;
    public final Context context;
    public final AccountCallback callback;
    public final EntitlementManager manager;
    public final boolean applyAccount;

    public RetryingCallback(int attempt, long epoch, Request request, Context context,
        AccountCallback callback, EntitlementManager manager, boolean applyAccount) {
        this.attempt = attempt;
        this.epoch = epoch;
        this.request = request;
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.manager = manager;
        this.applyAccount = applyAccount;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A cancelled call is not retried, and one with no retries left is reported as a network
        // error.
        if (attempt > 0 && !call.isCanceled()) {
            EntitlementManager.scheduleRequestRetry(manager, context, request, applyAccount,
                callback, attempt - 1, epoch, String.valueOf(e));
            return;
        }
        Log.w("Entitlement", "request failed: " + request.url().encodedPath(), e);
        manager.postFailure(callback, false, "network");
    }

    @Override
    public void onResponse(Call call, Response response) {
        int code = response.code();
        String text = null;
        // try-with-resources closes the body even when reading it fails.
        try (ResponseBody body = response.body()) {
            if (body != null) text = body.string();
        } catch (IOException e) {
            // A body that cannot be read is handled like a network failure, so it may be retried.
            onFailure(call, e);
            return;
        }
        // 401 is checked before the retry condition, so it is never retried.
        if (code == 401) {
            manager.postFailure(callback, false, "unauthorized");
            return;
        }
        if ((code == 408 || code == 429 || code >= 500) && attempt > 0) {
            EntitlementManager.scheduleRequestRetry(manager, context, request, applyAccount,
                callback, attempt - 1, epoch, "http " + code);
            return;
        }
        JSONObject json = null;
        try {
            if (text != null && !text.isEmpty()) json = new JSONObject(text);
        } catch (Exception e) {
            Log.w("Entitlement", "invalid account response " + code, e);
        }
        // Success needs all three: a 2xx status, a JSON body and ok set to true; a 200 with a
        // missing or malformed body fails.
        boolean ok = response.isSuccessful() && json != null && json.optBoolean("ok", false);
        if (!ok) {
            String error = json == null ? null : json.optString("error", null);
            manager.postFailure(callback, false,
                error != null ? error : (code >= 500 || json == null ? "network" : null));
            return;
        }
        if (applyAccount) {
            synchronized (manager.lock) {
                // An answer from an older session is reported as session_changed and not applied.
                if (!manager.isCurrentSession(context, request, epoch)) {
                    manager.postFailure(callback, false, "session_changed");
                    return;
                }
            }
            EntitlementManager.applyLoginResponse(manager, context, json);
        }
        // Reached for every accepted answer, applied or not, with success true and no error code.
        manager.postFailure(callback, true, null);
    }
}
