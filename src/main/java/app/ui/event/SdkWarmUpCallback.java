/*
 * Logs a warm-up failure along with its exception; a null error is ignored.
 */
package app.ui.event;

import android.util.Log;

import app.rewardad.SdkErrorCallback;

public final class SdkWarmUpCallback implements SdkErrorCallback {
    @Override
    public final void onFailure(Exception error) {
        if (error != null) {
            Log.e("SplashActivity", "Tencent SDK warm-up failed", error);
        }
    }
}
