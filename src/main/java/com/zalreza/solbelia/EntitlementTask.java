/*
 * A Runnable whose kind picks between an account-state fetch and an upload retry. The same object
 * is passed as the fetch's RewardPersistCallback, so it can clear the manager's
 * accountRetryPending flag when the answer arrives.
 */
package com.zalreza.solbelia;

import android.content.Context;

/**
 * Deferred EntitlementManager work, posted on its main handler. Kind 0 re-reads the account
 * state (when usage cannot be uploaded until the server's generation, clock and usage protocol
 * are known); kind 1 is the delayed retry of a usage upload.
 */
public final class EntitlementTask implements Runnable, RewardPersistCallback {
    public final EntitlementManager manager;
    public final Context context;
    public final int kind;

    public EntitlementTask(EntitlementManager manager, Context context, int kind) {
        this.manager = manager;
        // Only the application context is kept, so a posted task does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // accountRetryPending stays set until the answer is in (onRewardPersisted), so the
                // upload attempt that the answer itself triggers does not post another re-check.
                manager.fetchAccountState(context, this);
                return;
            default:
                synchronized (manager.lock) {
                    // retryTask is cleared only when it is this task, so a newer scheduled retry
                    // is not forgotten; the upload then runs under the same lock.
                    if (manager.retryTask == this) manager.retryTask = null;
                    manager.tryUploadUsage(context);
                }
        }
    }

    /** The account re-check of kind 0 has its answer, whatever it was. */
    @Override
    public void onRewardPersisted(boolean persisted) {
        synchronized (manager.lock) {
            manager.accountRetryPending = false;
        }
    }
}
