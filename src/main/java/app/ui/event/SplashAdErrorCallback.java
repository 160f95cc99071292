/*
 * Runs after the ad SDK's init attempt on the splash screen. If the screen has already navigated
 * or is finishing, nothing happens. If init returned an error, the error is logged and reported,
 * and the screen moves to main. Otherwise a splash ad is fetched, with the activity as its
 * listener. Each failure path removes the pending timeout runnable before navigating.
 */
package app.ui.event;

import android.os.Handler;
import android.util.Log;

import app.rewardad.SdkErrorCallback;
import app.task.TaskRunnable;
import app.util2.AdEventReporter;

import com.zalreza.solbelia.activity.SplashActivity;
import com.qq.e.ads.splash.SplashAD;

public final class SplashAdErrorCallback implements SdkErrorCallback {
    public final SplashActivity activity;

    public SplashAdErrorCallback(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(Exception error) {
        SplashActivity splashActivity = this.activity;
        if (splashActivity.navigated || splashActivity.isFinishing()) {
            return;
        }
        Handler handler = splashActivity.handler;
        TaskRunnable timeoutRunnable = splashActivity.timeoutRunnable;
        // A non-null error means the SDK could not start; null lets the ad request go ahead.
        if (error != null) {
            Log.e("SplashActivity", "Tencent ad SDK unavailable", error);
            AdEventReporter.report(splashActivity, "splash", "sdk_error", SplashActivity.SPLASH_POS_ID, error.getClass().getSimpleName(), error.getMessage());
            handler.removeCallbacks(timeoutRunnable);
            splashActivity.navigateToMain();
            return;
        }
        try {
            splashActivity.splashAD = new SplashAD(splashActivity, SplashActivity.SPLASH_POS_ID, splashActivity, 5000);
            splashActivity.splashAD.fetchAdOnly();
        } catch (Throwable failure) {
            // Catching Throwable rather than Exception means errors thrown by the SDK, such as
            // linkage errors, also fall back to the main screen.
            Log.e("SplashActivity", "Unable to request Tencent splash ad", failure);
            AdEventReporter.report(splashActivity, "splash", "request_exception", SplashActivity.SPLASH_POS_ID, failure.getClass().getSimpleName(), failure.getMessage());
            handler.removeCallbacks(timeoutRunnable);
            splashActivity.navigateToMain();
        }
    }
}
