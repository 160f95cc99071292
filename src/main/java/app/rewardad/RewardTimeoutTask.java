/*
 * Ends a session with an error when the load budget runs out. It runs either from the posted delay
 * or directly, when RewardAdListener finds no time left.
 */
package app.rewardad;

import android.app.Activity;

import app.util2.AdEventReporter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class RewardTimeoutTask implements Runnable {
    public final AtomicBoolean abortFlag;
    public final AtomicBoolean terminalFlag;
    public final long sessionId;
    public final Activity activity;
    public final Object token;
    public final RewardCallback callback;

    public RewardTimeoutTask(AtomicBoolean abortFlag, AtomicBoolean terminalFlag,
                      long sessionId, Activity activity, Object token, RewardCallback callback) {
        this.abortFlag = abortFlag;
        this.terminalFlag = terminalFlag;
        this.sessionId = sessionId;
        this.activity = activity;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Claims the abort flag first; once the ad has loaded, that flag is already set, so a late
        // timeout does nothing. Both claims must succeed before it frees the slot and reports.
        if (abortFlag.compareAndSet(false, true)
                && terminalFlag.compareAndSet(false, true)) {
            RewardAdManager.trace(sessionId, "request timed out before ad loaded");
            AdEventReporter.track(activity, "rewarded", "timeout", RewardAdManager.GDT_REWARD_AD_ID);
            AtomicReference<Object> activeRequest = RewardAdManager.activeRequest;
            // Clears the slot only while it still holds this session's token; if another request
            // owns it, the loop stops.
            while (!activeRequest.compareAndSet(token, null) && activeRequest.get() == token) {
            }
            callback.onError("广告暂不可用，请稍后重试");
        }
    }
}
