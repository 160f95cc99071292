// Stand-in for the Tencent GDT ad SDK's SplashAD (not served by any registry here): only the members this app calls.
// An ad service cannot be had here, so every fetch ends in the listener's onNoAD.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

/**
 * One splash placement. fetchAdOnly never fills, so showAd has nothing to show.
 */
public class SplashAD {
    private final String posId;
    private final SplashADListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * activity and fetchDelayMs are ignored here; the SDK uses fetchDelayMs as the longest wait
     * for an ad.
     */
    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelayMs) {
        this.posId = posId;
        this.listener = listener;
    }

    /** Reports the no-fill (or SDK-not-started) answer on the main thread. */
    public void fetchAdOnly() {
        final AdError error = GDTAdSdk.isStarted()
                ? new AdError(5004, "没有广告 (posId=" + posId + ")")
                : new AdError(2003, "SDK 未启动");
        main.post(() -> listener.onNoAD(error));
    }

    /** No ad was ever fetched, so showing fails. */
    public void showAd(ViewGroup container) {
        main.post(() -> listener.onNoAD(new AdError(4014, "广告未拉取成功")));
    }
}
