// Stand-in for the Tencent GDT ad SDK's RewardVideoAD (not served by any registry here): only the members this app calls.
// An ad service cannot be had here, so every load ends in the listener's onError with "no ad".
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

/**
 * One rewarded video placement. loadAD never fills, so showAD has nothing to show.
 */
public class RewardVideoAD {
    private final String posId;
    private final RewardVideoADListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * context and volumeOn are ignored here; the SDK uses volumeOn for whether the video plays
     * with sound.
     */
    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.posId = posId;
        this.listener = listener;
    }

    /** Reports the no-fill (or SDK-not-started) error on the main thread. */
    public void loadAD() {
        final AdError error = GDTAdSdk.isStarted()
                ? new AdError(5004, "没有广告 (posId=" + posId + ")")
                : new AdError(2003, "SDK 未启动");
        main.post(() -> listener.onError(error));
    }

    /** No ad was ever loaded, so showing fails. */
    public void showAD(Activity activity) {
        main.post(() -> listener.onError(new AdError(4014, "广告未拉取成功")));
    }
}
