/*
 * Continues a session once SdkInitManager reports. A null exception means the SDK is ready, so it
 * creates the RewardVideoAD with a RewardAdListener and starts loading. A non-null exception, or
 * any throw while creating or loading, fails the session. The flags and holder from
 * RewardRequestTask pass through unchanged, except that the aborted flag goes into the listener's
 * loaded slot.
 */
package app.rewardad;

import android.app.Activity;
import android.util.Log;

import app.util2.AdEventReporter;

import com.qq.e.ads.rewardvideo.RewardVideoAD;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SdkLoadCallback implements SdkErrorCallback {
    public final long sessionId;
    public final long requestStart;
    public final Activity activity;
    public final Object token;
    public final RewardCallback callback;
    public final RewardTimeoutTask timeoutTask;
    public final RewardVideoAD[] adHolder;
    public final AtomicBoolean aborted;
    public final AtomicBoolean terminal;
    public final AtomicBoolean rewarded;
    public final AtomicBoolean closed;

    public SdkLoadCallback(long sessionId, long requestStart, Activity activity, RewardTimeoutTask timeoutTask,
                    RewardCallback callback, Object token, AtomicBoolean aborted,
                    AtomicBoolean terminal, AtomicBoolean rewarded, AtomicBoolean closed,
                    RewardVideoAD[] adHolder) {
        this.sessionId = sessionId;
        this.requestStart = requestStart;
        this.activity = activity;
        this.timeoutTask = timeoutTask;
        this.callback = callback;
        this.token = token;
        this.aborted = aborted;
        this.terminal = terminal;
        this.rewarded = rewarded;
        this.closed = closed;
        this.adHolder = adHolder;
    }

    @Override
    public void onFailure(Exception exception) {
        // A session that has already timed out or failed ignores the SDK result, even success, so
        // no ad is loaded for it.
        if (aborted.get() || terminal.get()) {
            RewardAdManager.trace(sessionId, "late SDK callback ignored after request timeout");
            return;
        } else if (exception != null) {
            RewardAdManager.trace(sessionId, "SDK unavailable; error=" + exception);
            Log.e("RewardedAdGate", "Tencent ad SDK unavailable", exception);
            AdEventReporter.trackError(activity, "rewarded", "sdk_error", RewardAdManager.GDT_REWARD_AD_ID,
                    exception.getClass().getSimpleName(), exception.getMessage());
            // failRequest reports only if terminal is still unclaimed.
            RewardAdManager.failRequest(aborted, terminal, callback,
                    timeoutTask, token, RewardAdManager.LOAD_FAILED_MESSAGE);
            return;
        } else {
            try {
                RewardAdManager.trace(sessionId, "SDK ready; creating RewardVideoAD");
                // aborted is passed in the listener's loaded position, so the listener claims the
                // same flag the timeout checks.
                RewardVideoAD ad = new RewardVideoAD(activity, RewardAdManager.GDT_REWARD_AD_ID,
                        new RewardAdListener(sessionId, requestStart, activity, timeoutTask,
                                callback, token, terminal, aborted, rewarded, closed, adHolder), true);
                // Published before loadAD so onADLoad can find it whenever it arrives.
                adHolder[0] = ad;
                RewardAdManager.trace(sessionId, "calling loadAD");
                ad.loadAD();
            } catch (Throwable throwable) {
                RewardAdManager.trace(sessionId, "load exception=" + throwable);
                Log.e("RewardedAdGate", "Unable to load GDT rewarded ad", throwable);
                AdEventReporter.trackError(activity, "rewarded", "request_exception", RewardAdManager.GDT_REWARD_AD_ID,
                        throwable.getClass().getSimpleName(), throwable.getMessage());
                RewardAdManager.failRequest(aborted, terminal, callback,
                        timeoutTask, token, RewardAdManager.LOAD_FAILED_MESSAGE);
            }
        }
    }
}
