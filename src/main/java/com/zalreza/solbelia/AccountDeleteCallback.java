/*
 * Handles the server's answer to an account deletion and reports it through
 * EntitlementManager.postFailure, which carries both failures and the success case. A successful
 * deletion logs out only if the session that sent the request is still the current one. That check
 * uses the request and epoch under the manager's lock.
 */
package com.zalreza.solbelia;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.net.Call;
import app.net.Callback;
import app.net.HttpRequest;
import app.net.Response;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The answer to POST /account/delete. Once the server has deleted the account, the local session
 * ends as on logout; a 401 to the current token ends it as an expired session. The
 * EntitlementCallback then gets the result on the main thread.
 */
public final class AccountDeleteCallback implements Callback {
    public final EntitlementManager manager;
    public final EntitlementCallback callback;
    public final FragmentActivity activity;
    public final HttpRequest request;
    public final long epoch;

    public AccountDeleteCallback(EntitlementManager manager, EntitlementCallback callback,
        FragmentActivity activity, HttpRequest request, long epoch) {
        this.manager = manager;
        this.callback = callback;
        this.activity = activity;
        this.request = request;
        this.epoch = epoch;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("Entitlement", "account deletion failed", e);
        manager.postFailure(callback, false, "network");
    }

    @Override
    public void onResponse(Call call, Response response) {
        String error = null;
        boolean ok = false;
        // The body is read and the response closed here. An unreadable or non-JSON body leaves ok
        // false and error null.
        try (Response closable = response) {
            String text = closable.body == null ? "" : closable.body.string();
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            ok = response.isSuccessful() && json.optBoolean("ok", false);
            error = json.optString("error", null);
        } catch (Exception e) {
            Log.w("Entitlement", "invalid account deletion response", e);
        }
        // Checked after the body, even when parsing failed, and before ok. It reports unauthorized
        // and returns without touching the session.
        if (response.code == 401) {
            manager.postFailure(callback, false, "unauthorized");
            return;
        }
        if (!ok) {
            // A failure without an error field is reported as network.
            manager.postFailure(callback, false, error != null ? error : "network");
            return;
        }
        boolean current;
        synchronized (manager.lock) {
            current = manager.isCurrentSession(activity, request.request, epoch);
        }
        // A deletion answered after the user left that session does not end the new one.
        if (current) manager.logout(activity);
        // Success is reported even when the session changed and no logout happened.
        manager.postFailure(callback, true, null);
    }
}
