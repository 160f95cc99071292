// Stand-in for the Tencent GDT ad SDK's GDTAdSdk (not served by any registry here): only the members this app calls.
// The stand-in starts locally and never serves an ad (see RewardVideoAD and SplashAD).
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * SDK start: initWithoutStart records the app id, start reports the outcome on the main thread.
 */
public final class GDTAdSdk {
    private static volatile Context appContext;
    private static volatile String appId;
    private static volatile boolean started;

    private GDTAdSdk() {
    }

    /** Start callbacks, delivered on the main thread. */
    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String id) {
        appContext = context == null ? null : context.getApplicationContext();
        appId = id;
    }

    /**
     * Succeeds once initWithoutStart has given a context and a non-empty app id; fails otherwise.
     */
    public static void start(OnStartListener listener) {
        final boolean ready = appContext != null && !TextUtils.isEmpty(appId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (ready) {
                started = true;
                listener.onStartSuccess();
            } else {
                listener.onStartFailed(new IllegalStateException("GDTAdSdk.initWithoutStart was not called with an app id"));
            }
        });
    }

    /** Whether start has succeeded in this process. */
    public static boolean isStarted() {
        return started;
    }
}
