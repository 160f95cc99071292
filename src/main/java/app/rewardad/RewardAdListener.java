/*
 * Turns the SDK's events for one rewarded ad session into RewardCallback calls. It shares the
 * atomic flags made in RewardRequestTask with RewardTimeoutTask and SdkLoadCallback. The first
 * path to claim terminal (reward, error, timeout or unrewarded close) decides whether the caller
 * hears a reward, an error or a close without reward, and onClosedAfterReward is the one call made
 * after a claimed reward. The global active-request slot is freed on close or failure, not on
 * reward, so a new request is rejected as busy until the ad closes.
 */
package app.rewardad;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import app.util2.AdEventReporter;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class RewardAdListener implements RewardVideoADListener {
    public final long sessionId;
    public final long requestStart;
    public final Activity activity;
    public final RewardTimeoutTask timeoutTask;
    public final RewardVideoAD[] adHolder;
    public final RewardCallback callback;
    public final Object token;
    /**
     * Claimed once per session by whichever of reward, failure, timeout or unrewarded close comes
     * first.
     */
    public final AtomicBoolean terminal;
    /**
     * Holds the session's aborted flag, which SdkLoadCallback passes in this position; failRequest
     * and RewardTimeoutTask set the same object.
     */
    public final AtomicBoolean loaded;
    /**
     * Set only when onReward wins the terminal claim; onADClose reads it to choose what to
     * dispatch.
     */
    public final AtomicBoolean rewarded;
    /**
     * Lets only the first onADClose act.
     */
    public final AtomicBoolean closed;

    public RewardAdListener(long sessionId, long requestStart, Activity activity, RewardTimeoutTask timeoutTask,
                             RewardCallback callback, Object token, AtomicBoolean terminal,
                             AtomicBoolean loaded, AtomicBoolean rewarded,
                             AtomicBoolean closed, RewardVideoAD[] adHolder) {
        this.sessionId = sessionId;
        this.terminal = terminal;
        this.loaded = loaded;
        this.requestStart = requestStart;
        this.timeoutTask = timeoutTask;
        this.adHolder = adHolder;
        this.callback = callback;
        this.token = token;
        this.activity = activity;
        this.rewarded = rewarded;
        this.closed = closed;
    }

    @Override
    public void onADLoad() {
        RewardAdManager.trace(sessionId, "callback=onADLoad; terminal=" + terminal.get()
                + "; preDisplayResolved=" + loaded.get());
        // The budget counts from requestStart, which is taken before SDK init, so init and load
        // share the same 8000 ms. Example: requestStart 1000 and now 5000 leave 4000 ms; now 9500
        // means 8500 ms elapsed, so remaining is 0.
        long remaining = RewardAdManager.LOAD_TIMEOUT_MS;

        long elapsed = SystemClock.elapsedRealtime();

        // If the clock reading is not past requestStart, the full budget is kept.
        if (elapsed > requestStart) {

            long already = elapsed - requestStart;
            remaining = already >= RewardAdManager.LOAD_TIMEOUT_MS ? 0 : RewardAdManager.LOAD_TIMEOUT_MS - already;
        }

        // Out of time: the timeout path runs directly instead of waiting for the posted task, and
        // it reports only if abort and terminal are both still unclaimed.
        if (remaining <= 0) {
            timeoutTask.run();
            return;
        }
        // SdkLoadCallback stores the ad here before calling loadAD, so null means the ad object
        // was never published.
        RewardVideoAD ad = adHolder[0];
        if (ad == null) {
            RewardAdManager.trace(sessionId, "loaded callback missing ad reference");
            RewardAdManager.failRequest(loaded, terminal, callback,
                    timeoutTask, token, RewardAdManager.LOAD_FAILED_MESSAGE);
            return;
        } else if (!loaded.compareAndSet(false, true)) {
            RewardAdManager.trace(sessionId, "late onADLoad ignored after request timeout");
            return;
        } else {
            // The load has won the race, so the delayed timeout is no longer needed.
            RewardAdManager.mainHandler.removeCallbacks(timeoutTask);
            // Another path has already reported an outcome, so the ad is not shown.
            if (terminal.get()) {
                return;
            } else {
                AdEventReporter.track(activity, "rewarded", "loaded", RewardAdManager.GDT_REWARD_AD_ID);
                // A finishing or destroyed activity cannot host the ad, so the session fails with
                // an error message instead.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    RewardAdManager.trace(sessionId, "show aborted; reason=activity_destroyed");
                    RewardAdManager.failRequest(loaded, terminal, callback,
                            timeoutTask, token, "页面已关闭，请重试");
                    return;
                } else {
                    RewardAdManager.trace(sessionId, "calling showAD");
                    // Any throwable from showAD becomes a reported failure, which also frees the
                    // active-request slot.
                    try {
                        ad.showAD(activity);
                    } catch (Throwable throwable) {
                        RewardAdManager.trace(sessionId, "show exception=" + throwable);
                        Log.e("RewardedAdGate", "Unable to show GDT rewarded ad", throwable);
                        RewardAdManager.failRequest(loaded, terminal, callback,
                                timeoutTask, token, "广告展示失败，请稍后重试");
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onADShow() {
        // The shown, exposed, clicked, cached and video-complete events only trace, log and track;
        // they change no session state.
        RewardAdManager.trace(sessionId, "callback=onADShow");
        Log.d("RewardedAdGate", "GDT rewarded ad shown");
        AdEventReporter.track(activity, "rewarded", "shown", RewardAdManager.GDT_REWARD_AD_ID);
    }

    @Override
    public void onADExpose() {
        RewardAdManager.trace(sessionId, "callback=onADExpose");
        Log.d("RewardedAdGate", "GDT rewarded ad exposed");
        AdEventReporter.track(activity, "rewarded", "exposed", RewardAdManager.GDT_REWARD_AD_ID);
    }

    @Override
    public void onADClick() {
        RewardAdManager.trace(sessionId, "callback=onADClick");
        Log.d("RewardedAdGate", "GDT rewarded ad clicked");
        AdEventReporter.track(activity, "rewarded", "clicked", RewardAdManager.GDT_REWARD_AD_ID);
    }

    @Override
    public void onVideoCached() {
        RewardAdManager.trace(sessionId, "callback=onVideoCached");
        Log.d("RewardedAdGate", "GDT rewarded video cached");
        AdEventReporter.track(activity, "rewarded", "cached", RewardAdManager.GDT_REWARD_AD_ID);
    }

    @Override
    public void onVideoComplete() {
        RewardAdManager.trace(sessionId, "callback=onVideoComplete; rewarded=" + rewarded.get()
                + "; terminal=" + terminal.get());
        Log.d("RewardedAdGate", "GDT rewarded video completed");
        AdEventReporter.track(activity, "rewarded", "video_complete", RewardAdManager.GDT_REWARD_AD_ID);
    }

    @Override
    public void onReward(Map<String, Object> data) {
        // Cancels the timeout; a reward that arrives after a timeout or error loses the terminal
        // claim and is only traced.
        RewardAdManager.mainHandler.removeCallbacks(timeoutTask);
        boolean first = terminal.compareAndSet(false, true);
        RewardAdManager.trace(sessionId, "callback=onReward; accepted=" + first + "; data=" + data);
        // Only the first claimant marks rewarded and notifies; the active-request slot stays held
        // until onADClose.
        if (first) {
            rewarded.set(true);
            AdEventReporter.track(activity, "rewarded", "reward", RewardAdManager.GDT_REWARD_AD_ID);
            RewardAdManager.trace(sessionId, "dispatch=onRewardEarned");
            callback.onRewardEarned();
        }
    }

    @Override
    public void onADClose() {
        RewardAdManager.mainHandler.removeCallbacks(timeoutTask);
        // Only the first close is handled.
        if (!closed.compareAndSet(false, true)) {
            RewardAdManager.trace(sessionId, "duplicate onADClose ignored");
            return;
        } else {
            // Succeeds only if no reward, failure or timeout has claimed the session, so an
            // unrewarded close is reported exactly once.
            boolean terminalClaimed = terminal.compareAndSet(false, true);
            RewardAdManager.trace(sessionId, "callback=onADClose; rewarded=" + rewarded.get()
                    + "; terminalClaimed=" + terminalClaimed);
            AdEventReporter.track(activity, "rewarded", rewarded.get() ? "closed_after_reward" : "closed_without_reward",
                    RewardAdManager.GDT_REWARD_AD_ID);
            AtomicReference<Object> activeRequest = RewardAdManager.activeRequest;
            // Frees the global slot only if it still holds this session's token; the loop retries
            // only when the swap failed while the token was still there, and it stops if another
            // request owns the slot.
            while (!activeRequest.compareAndSet(token, null) && activeRequest.get() == token) {
            }
            // Example: reward then close gives onRewardEarned then onClosedAfterReward; error then
            // close gives onError and nothing here, since both checks fail.
            if (rewarded.get()) {
                RewardAdManager.trace(sessionId, "dispatch=onClosedAfterReward");
                callback.onClosedAfterReward();
            } else if (terminalClaimed) {
                RewardAdManager.trace(sessionId, "dispatch=onClosedWithoutReward");
                callback.onClosedWithoutReward();
            }
            return;
        }
    }

    @Override
    public void onError(AdError error) {
        // A null error is reported with fallback text and "unknown" codes.
        String message = error == null ? "未知错误" : error.getErrorCode() + ": " + error.getErrorMsg();
        RewardAdManager.trace(sessionId, "callback=onError; detail=" + message + "; terminal=" + terminal.get());
        Log.w("RewardedAdGate", "GDT rewarded ad failed: " + message);
        AdEventReporter.trackError(activity, "rewarded", "error", RewardAdManager.GDT_REWARD_AD_ID,
                error == null ? "unknown" : String.valueOf(error.getErrorCode()),
                error == null ? "unknown" : error.getErrorMsg());
        // Reports only if nothing else has claimed terminal; after a reward it just sets the abort
        // flag and cancels the timeout.
        RewardAdManager.failRequest(loaded, terminal, callback,
                timeoutTask, token, "广告暂不可用，请稍后重试");
    }
}
