/*
 * Entry point for showing one rewarded ad at a time. showRewardAd rejects the request when the
 * activity is finishing, an ID is empty, or another request holds activeRequest. Otherwise it
 * claims the slot with a fresh token and hands off to RewardRequestTask on the UI thread.
 * failRequest is the shared failure exit for the session classes: it aborts, cancels the timeout,
 * and reports once while releasing the slot.
 */
package app.rewardad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.util2.AdEventReporter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class RewardAdManager {
    private static final String TRACE_TAG = "SolbeLiaRewardTrace";
    static final String GDT_APP_ID = "YOUR_GDT_APP_ID";
    static final String GDT_REWARD_AD_ID = "YOUR_GDT_REWARD_PLACEMENT_ID";
    /**
     * Runs the timeout and init tasks on the main thread; RewardAdListener cancels the timeout
     * through it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Gives each call a distinct id for trace lines.
     */
    public static final AtomicLong sessionCounter = new AtomicLong();
    static final long LOAD_TIMEOUT_MS = 8_000L;

    static final String LOAD_FAILED_MESSAGE = "广告加载失败，请稍后重试";
    /**
     * Holds the token of the request in progress, or null when idle; only that token's owner
     * clears it.
     */
    public static final AtomicReference<Object> activeRequest = new AtomicReference<>();

    public static void showRewardAd(Activity activity, RewardCallback callback) {
        long sessionId = sessionCounter.incrementAndGet();
        trace(sessionId, "show requested; placement=" + GDT_REWARD_AD_ID
                + "; activity=" + activity.getClass().getSimpleName());
        if (activity.isFinishing()) {
            trace(sessionId, "request rejected; reason=activity_unavailable");
            AdEventReporter.track(activity, "rewarded", "activity_unavailable", GDT_REWARD_AD_ID);
            callback.onError("页面已关闭，请重试");
            return;
        } else if (TextUtils.isEmpty(GDT_APP_ID) || TextUtils.isEmpty(GDT_REWARD_AD_ID)) {
            trace(sessionId, "request rejected; reason=config_error");
            AdEventReporter.trackError(activity, "rewarded", "config_error", GDT_REWARD_AD_ID,
                    "empty_id", "GDT ad ID is empty");
            callback.onError("正式激励广告位尚未配置");
            return;
        } else {
            Object token = new Object();

            AtomicReference<Object> activeRequest = RewardAdManager.activeRequest;
            // The loop repeats only if the swap failed while the slot read null; any non-null
            // holder makes the request fail as busy.
            while (!activeRequest.compareAndSet(null, token)) {
                if (activeRequest.get() != null) {
                    trace(sessionId, "request rejected; reason=busy");
                    AdEventReporter.trackError(activity, "rewarded", "error", GDT_REWARD_AD_ID,
                            "busy", "Rewarded ad already active");
                    callback.onError("广告正在加载，请稍候");
                    return;
                }
            }
            AdEventReporter.track(activity, "rewarded", "request", GDT_REWARD_AD_ID);
            // The flags, the timeout and SDK init are set up in RewardRequestTask on the UI
            // thread.
            activity.runOnUiThread(
                    new RewardRequestTask(sessionId, activity, token, callback)
            );
            return;
        }
    }

    public static void trace(long sessionId, String message) {
        Log.i(TRACE_TAG, "session=" + sessionId + "; " + message);
    }

    /**
     * The aborted parameter is the session's shared abort flag; setting it first stops a pending
     * RewardTimeoutTask from reporting.
     */
    public static void failRequest(AtomicBoolean aborted, AtomicBoolean terminal,
                             RewardCallback callback, RewardTimeoutTask timeoutTask,
                             Object token, String message) {
        aborted.set(true);
        mainHandler.removeCallbacks(timeoutTask);
        // Only the first terminal claimant frees the slot and calls onError, so a failure after a
        // reward, timeout or other error is silent.
        if (terminal.compareAndSet(false, true)) {
            AtomicReference<Object> activeRequest = RewardAdManager.activeRequest;
            while (!activeRequest.compareAndSet(token, null) && activeRequest.get() == token) {
            }
            callback.onError(message);
        }
    }
}
