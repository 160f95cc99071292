/*
 * Wraps two unrelated deferred tasks in one Runnable, and the purchase flag set by the constructor
 * picks which one runs. The payment path hands the order string to PayTask.payV2, which blocks,
 * and then polls instead of trusting the local pay result. The event path first checks, under the
 * manager's lock, that the stored event is still the one this job was scheduled for. Only then
 * does it mark the event due and upload it.
 */
package com.zalreza.solbelia;

import android.content.Context;
import android.util.Log;

import app.connection.ConnectionSession;

import com.alipay.sdk.app.PayTask;
import com.zalreza.solbelia.billing.AlipayPurchaser;

import java.util.Map;

/**
 * Two deferred jobs. The event form is the backoff retry of a pending connection event upload:
 * it sends again if the same event is still waiting. The purchase form runs the Alipay app
 * payment for an order (blocking, on the purchaser's executor) and then polls the order's status
 * on the server, which alone decides whether it was paid.
 */
public final class BackgroundJob implements Runnable {
    /**
     * These generic fields hold different things in each form: owner is the EntitlementManager or
     * the AlipayPurchaser, first is the PendingEvent or the order string, second is the event id
     * or trade number, and third is the product id or null.
     */
    public final Object owner;
    public final Object context;
    public final Object first;
    public final String second;
    public final String third;
    private final boolean purchase;

    /** Retry of the upload of the {@code kind} event whose id is {@code fingerprint}. */
    public BackgroundJob(EntitlementManager manager, Context context, PendingEvent kind,
        String fingerprint) {
        this.owner = manager;
        this.context = context;
        this.first = kind;
        this.second = fingerprint;
        this.third = null;
        this.purchase = false;
    }

    /** Payment of order {@code outTradeNo} for {@code productId}. */
    public BackgroundJob(AlipayPurchaser purchaser, String orderString, String outTradeNo,
        String productId) {
        this.owner = purchaser;
        this.context = purchaser.act;
        this.first = orderString;
        this.second = outTradeNo;
        this.third = productId;
        this.purchase = true;
    }

    @Override
    public void run() {
        if (purchase) {
            AlipayPurchaser purchaser = (AlipayPurchaser) owner;
            // A purchaser released before the job started skips the payment entirely.
            if (purchaser.released) return;
            Map<String, String> result = new PayTask(purchaser.act).payV2((String) first, true);
            Log.i("AlipayPurchaser", "pay result " + (result == null ? null : result.get("resultStatus")));
            // The logged resultStatus is informational only; the poll decides the outcome.
            purchaser.pollUntilPaid(second, third, AlipayPurchaser.POLL_ATTEMPTS, true);
            return;
        }
        EntitlementManager manager = (EntitlementManager) owner;
        Context app = (Context) context;
        PendingEvent kind = (PendingEvent) first;
        synchronized (manager.lock) {
            ConnectionSession current = EntitlementManager.loadEvent(app, kind);
            // If the event was replaced or already removed in the meantime, this retry is stale
            // and does nothing.
            if (current == null || !current.sessionId.equals(second)) return;
            UsageRecord record = manager.pendingByEvent.get(kind);
            if (record != null && second.equals(record.key)) {
                // The wait is over: the upload below must not skip the event as not yet due.
                record.updatedAt = Math.min(record.updatedAt, System.currentTimeMillis());
            }
        }
        // The upload starts after the lock has been released.
        manager.uploadPendingEvent(app);
    }
}
