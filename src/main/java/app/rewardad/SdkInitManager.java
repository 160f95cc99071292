/*
 * Coordinates one SDK start shared by all callers. requestInit queues each caller's
 * SdkErrorCallback, and the first queued caller starts a generation and posts a start task plus a
 * timeout task. Whichever of success, failure or timeout ends the attempt first drains the queue;
 * the generation check turns the other two into no-ops.
 */
package app.rewardad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.util2.AdEventReporter;
import dispatch.CallbackListTask;

import java.util.ArrayList;

public abstract class SdkInitManager {
    private static final long INIT_CALLBACK_TIMEOUT_MS = 8_000L;
    public static final Object lock = new Object();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by lock; filled while initializing and emptied when the attempt ends.
     */
    public static final ArrayList<SdkErrorCallback> pendingCallbacks = new ArrayList<>();

    /**
     * started, initializing and generation are read and written under lock.
     */
    public static boolean started;

    public static boolean initializing;

    /**
     * Ties the start and timeout tasks to one attempt; both success and abort end it.
     */
    public static int generation;

    public static boolean abortInit(Exception exception, int requestGeneration) {
        ArrayList<SdkErrorCallback> waiting_callbacks;
        synchronized (lock) {
            // Returns false for a stale or finished attempt, so only the first failure report
            // drains the queue.
            if (!initializing || requestGeneration != generation) {
                return false;
            }
            started = false;
            initializing = false;
            waiting_callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        // The callbacks are handed on outside the lock, through a task posted to the main thread.
        mainHandler.post(new CallbackListTask(waiting_callbacks, exception, 1));
        return true;
    }

    public static void requestInit(Context context, SdkErrorCallback errorCallback) {
        if (TextUtils.isEmpty(RewardAdManager.GDT_APP_ID)) {
            AdEventReporter.trackError(context, "sdk", "config_error", null,
                    "empty_app_id", "GDT app ID is empty");
            mainHandler.post(new ErrorDispatchTask(errorCallback, 0));
            return;
        }

        int startGeneration;
        synchronized (lock) {
            if (started) {
                // The SDK is already up, so the callback gets null on a later main loop turn.
                mainHandler.post(new ErrorDispatchTask(errorCallback, 1));
                return;
            }
            pendingCallbacks.add(errorCallback);
            // A start is already running, so the callback just waits in the queue.
            if (initializing) {
                return;
            }
            initializing = true;
            generation++;
            startGeneration = generation;
        }
        // The tasks keep the application context rather than the caller's context.
        Context appContext = context.getApplicationContext();
        AdEventReporter.track(appContext, "sdk", "start_requested", null);
        mainHandler.post(new SdkInitTask(startGeneration, 0, appContext));
        mainHandler.postDelayed(new SdkInitTask(startGeneration, 1, appContext), INIT_CALLBACK_TIMEOUT_MS);
    }

}
