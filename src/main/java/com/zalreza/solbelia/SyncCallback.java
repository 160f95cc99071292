/*
 * Sends one usage upload as a Runnable and then acts as its own OkHttp callback, so the epoch,
 * request and batch travel from the send to the answer in the same object. run checks the session
 * under manager.lock before enqueueing. Every exit (stale session, network failure or response)
 * ends in one handleUsageResponse call, with null whenever the answer must not decide the batch.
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
 * One usage upload. run() sends it once the ledger holding its batch is saved (DownloadTask
 * runs it); the answer goes to EntitlementManager.handleUsageResponse (null for no usable
 * answer, which schedules a retry), after a 401 to the current token has ended the session.
 */
public final class SyncCallback implements Runnable, Callback {
    public final long epoch;
    public final Request request;
    public final Context context;
    public final EntitlementManager manager;
    public final QuotaUsageLedger.Batch batch;

    public SyncCallback(long epoch, Request request, Context context,
        EntitlementManager manager, QuotaUsageLedger.Batch batch) {
        this.epoch = epoch;
        this.request = request;
        // The application context is kept so that a callback outliving an activity does not hold
        // that activity.
        this.context = context.getApplicationContext();
        this.manager = manager;
        this.batch = batch;
    }

    @Override
    public void run() {
        boolean current;
        // The check runs under the manager's lock, so it cannot interleave with other code holding
        // that lock.
        synchronized (manager.lock) {
            current = manager.isCurrentSession(context, request, epoch);
        }
        if (!current) {
            // Sent for a session that has ended: drop it and let the current one upload.
            EntitlementManager.handleUsageResponse(manager, context, request, epoch, batch, null);
            return;
        }
        // Asynchronous: the answer arrives on an OkHttp thread through onFailure or onResponse,
        // never on the caller's thread.
        manager.httpClient.newCall(request).enqueue(this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("Entitlement", "usage upload failed", e);
        EntitlementManager.handleUsageResponse(manager, context, request, epoch, batch, null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        int code = response.code();
        JSONObject json = null;
        // try-with-resources closes the body on every path, including when parsing throws.
        try (ResponseBody body = response.body()) {
            // A missing body counts as empty text, which leaves json null and so counts as no
            // usable answer.
            String text = body == null ? "" : body.string();
            // Server errors carry no verdict on the batch; they are retried.
            if (code < 500 && !text.isEmpty()) json = new JSONObject(text);
        } catch (Exception e) {
            // Unparsable text also leaves json null, so the batch is handled like a failed upload
            // and retried.
            Log.w("Entitlement", "invalid usage response " + code, e);
        }
        // The body of a 401 is discarded, so the batch is never judged by an unauthorized answer
        // and is retried instead.
        if (code == 401) {
            json = null;
        }
        EntitlementManager.handleUsageResponse(manager, context, request, epoch, batch, json);
    }
}
