// Stand-in for the Tencent GDT ad SDK's SplashADListener (not served by any registry here): only the members this app calls.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

/**
 * Splash ad callbacks, delivered on the main thread.
 */
public interface SplashADListener {
    void onADClicked();

    void onADDismissed();

    void onADExposure();

    void onADLoaded(long expireTimestamp);

    void onADPresent();

    void onADTick(long millisUntilFinished);

    void onNoAD(AdError error);
}
