// Stand-in for the Tencent GDT ad SDK's RewardVideoADListener (not served by any registry here): only the members this app calls.
package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * Rewarded video callbacks, delivered on the main thread.
 */
public interface RewardVideoADListener {
    void onADLoad();

    void onVideoCached();

    void onADShow();

    void onADExpose();

    void onReward(Map<String, Object> data);

    void onADClick();

    void onVideoComplete();

    void onADClose();

    void onError(AdError error);
}
