/*
 * Starts one ad session on the UI thread. It creates the session's shared flags and ad holder,
 * posts the load timeout, then asks SdkInitManager for the SDK with a SdkLoadCallback that carries
 * all of them.
 */
package app.rewardad;

import android.app.Activity;
import android.os.SystemClock;

import com.qq.e.ads.rewardvideo.RewardVideoAD;

import java.util.concurrent.atomic.AtomicBoolean;

public final class RewardRequestTask implements Runnable {
    public final long sessionId;
    public final Activity activity;
    public final Object token;
    public final RewardCallback callback;

    public RewardRequestTask(long sessionId, Activity activity, Object token, RewardCallback callback) {
        this.sessionId = sessionId;
        this.activity = activity;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void run() {
        RewardAdManager.trace(sessionId, "request entered UI thread");
        // Start time for the whole 8000 ms budget, which covers SDK init as well as the ad load.
        long requestStart = SystemClock.elapsedRealtime();
        AtomicBoolean aborted = new AtomicBoolean(false);
        AtomicBoolean terminal = new AtomicBoolean(false);
        AtomicBoolean rewarded = new AtomicBoolean(false);
        AtomicBoolean closed = new AtomicBoolean(false);
        final RewardVideoAD[] adHolder = new RewardVideoAD[1];
        RewardTimeoutTask timeout = new RewardTimeoutTask(aborted, terminal, sessionId, activity, token, callback);
        // Posted before init begins, so a stalled init still ends in a timeout error.
        RewardAdManager.mainHandler.postDelayed(timeout, RewardAdManager.LOAD_TIMEOUT_MS);

        SdkInitManager.requestInit(activity, new SdkLoadCallback(sessionId, requestStart,
                activity, timeout, callback, token, aborted, terminal, rewarded, closed, adHolder));
    }
}
