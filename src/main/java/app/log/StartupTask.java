/*
 * Runs one of two upload retries, chosen by kind. Kind 0 clears the process-exit retry flag and
 * replays its outbox. Any other kind clears the incident store's retryScheduled flag under its
 * lock and uploads pending incidents.
 */
package app.log;

import android.content.Context;

import app.aoa.ReconnectIncidentStore;

public final class StartupTask implements Runnable {

    public final int kind;
    public final Context context;

    public StartupTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ProcessExitStore.clearRetryFlag();
                ProcessExitStore.replayOutbox(context);
                return;
            default:
                synchronized (ReconnectIncidentStore.lock) {
                    // The flag is cleared before uploading, so a failure during the upload can
                    // schedule another retry.
                    ReconnectIncidentStore.retryScheduled = false;
                }
                ReconnectIncidentStore.uploadPending(context);
                return;
        }
    }
}
