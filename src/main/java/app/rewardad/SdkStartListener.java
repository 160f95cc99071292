/*
 * Receives the SDK start result for one generation and settles SdkInitManager's queue. Failure
 * goes through abortInit. Success marks the SDK started, ends the attempt, and hands every queued
 * callback to a posted CallbackListTask.
 */
package app.rewardad;

import android.content.Context;
import android.util.Log;

import app.util2.AdEventReporter;
import dispatch.CallbackListTask;

import com.qq.e.comm.managers.GDTAdSdk;

import java.util.ArrayList;

public final class SdkStartListener implements GDTAdSdk.OnStartListener {
    public final Context context;
    public final int generation;

    public SdkStartListener(Context initContext, int generation) {
        this.context = initContext;
        this.generation = generation;
    }

    @Override
    public void onStartFailed(Exception exception) {
        // A null failure is replaced, so abortInit always gets a non-null exception, which stays
        // distinct from the null that signals readiness.
        Exception failure = exception == null ? new IllegalStateException("Tencent ad SDK start failed") : exception;
        // False when the attempt has already ended, so only the first outcome is logged.
        if (!SdkInitManager.abortInit(failure, generation)) {
            return;
        }
        Log.e("TencentAdSdk", "Tencent ad SDK start failed", exception);
        AdEventReporter.trackError(context, "sdk", "start_failed", null,
                exception == null ? "unknown" : exception.getClass().getSimpleName(),
                exception == null ? "Tencent ad SDK start failed" : exception.getMessage());
    }

    @Override
    public void onStartSuccess() {
        ArrayList<SdkErrorCallback> callbacks;
        synchronized (SdkInitManager.lock) {
            // A repeated success is ignored.
            if (SdkInitManager.started) {
                return;
            }
            SdkInitManager.started = true;
            SdkInitManager.initializing = false;
            // Bumping generation makes any pending start or timeout task stale.
            SdkInitManager.generation++;
            // Copied under lock and dispatched through a posted task, so the callbacks do not run
            // while lock is held.
            callbacks = new ArrayList<>(SdkInitManager.pendingCallbacks);
            SdkInitManager.pendingCallbacks.clear();
        }
        SdkInitManager.mainHandler.post(new CallbackListTask(2, callbacks));
        Log.i("TencentAdSdk", "Tencent ad SDK started");
        AdEventReporter.track(context, "sdk", "start_success", null);
    }
}
