package app.ui.event;

import android.util.Log;

import app.rewardad.SdkErrorCallback;

import com.zalreza.solbelia.activity.SplashActivity;

/**
 * Warm-up is fire-and-forget: a failure is only logged and never changes navigation.
 */
public final class SdkWarmUpCallback implements SdkErrorCallback {
    @Override // app.rewardad.SdkErrorCallback
    public final void onFailure(Exception exc) {
        int i = SplashActivity.DEFAULT_FLAG;
        if (exc != null) {
            Log.e("SplashActivity", "Tencent SDK warm-up failed", exc);
        }
    }
}
