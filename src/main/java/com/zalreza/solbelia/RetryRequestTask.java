/*
 * A Runnable that re-enters executeWithTimestamp with the same request, callback and flag,
 * carrying the lowered retry count and the original epoch.
 */
package com.zalreza.solbelia;

import android.content.Context;

import okhttp3.Request;

/**
 * Sends an account request again after a transient failure, within the session it was first
 * sent in (the saved epoch), with {@code attempt} retries left.
 */
public final class RetryRequestTask implements Runnable {
    public final int attempt;
    public final long epoch;
    public final Request request;
    public final Context context;
    public final AccountCallback callback;
    public final EntitlementManager manager;
    public final boolean applyAccount;

    public RetryRequestTask(int attempt, long epoch, Request request, Context context,
        AccountCallback callback, EntitlementManager manager, boolean applyAccount) {
        this.attempt = attempt;
        this.epoch = epoch;
        this.request = request;
        this.context = context;
        this.callback = callback;
        this.manager = manager;
        this.applyAccount = applyAccount;
    }

    @Override
    public void run() {
        // Passing the saved epoch instead of taking a new one keeps the retry tied to the session
        // that first sent it, so a login during the wait makes the answer stale.
        manager.executeWithTimestamp(context, request, applyAccount, callback, attempt, epoch);
    }
}
