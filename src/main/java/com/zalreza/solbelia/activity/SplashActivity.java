/*
 * Runs the launch screen. Until the "CONFIG" preference "confirm" is true, it shows a terms and
 * privacy dialog and stops there. After that it runs AppInitializer and either requests a Tencent
 * splash ad or goes straight to MainActivity. On the ad path, onCreate posts timeoutRunnable,
 * reports a "request" event and asks SdkInitManager to initialize with a SplashAdErrorCallback.
 * The SplashADListener callbacks then report each ad event and either show the loaded ad or call
 * navigateToMain. The handler, timeoutRunnable, navigated, adContainer and splashAD are shared by
 * onCreate, the callbacks and onDestroy, and navigateToMain uses the navigated flag so
 * MainActivity is started at most once.
 */
package com.zalreza.solbelia.activity;

import app.task.TaskRunnable;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.rewardad.SdkInitManager;
import app.ui.event.DialogButtonColorListener;
import app.ui.event.DialogActionListener;
import app.ui.event.ConfirmDialogClickListener;
import app.ui.event.PrivacyLinkSpan;
import app.ui.event.SplashAdErrorCallback;
import startup.AppInitializer;
import app.util2.AdEventReporter;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.base.BaseActivity;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public final class SplashActivity extends BaseActivity implements SplashADListener {
    private static final String TAG = "SplashActivity";
    /**
     * Delay, 8 seconds, between the ad request in onCreate and timeoutRunnable running, unless a
     * callback cancels it first.
     */
    private static final long TIMEOUT_MS = 8000L;
    private static final String GDT_APP_ID = "YOUR_GDT_APP_ID";
    /**
     * Placement id sent with every event AdEventReporter records here; an empty value makes
     * onCreate skip the ad request.
     */
    public static final String SPLASH_POS_ID = "YOUR_SPLASH_POS_ID";

    /**
     * Bound to the main looper, so the delayed timeoutRunnable runs on the UI thread; onDestroy
     * clears everything posted to it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted only in onCreate's ad path and removed by onADLoaded, onNoAD, navigateToMain and
     * onDestroy; its work is set by TaskRunnable's code 1.
     */
    public final TaskRunnable timeoutRunnable = new TaskRunnable(1, this);
    /**
     * Set once by navigateToMain; it also stops onADLoaded from showing an ad after the screen has
     * already moved on.
     */
    public boolean navigated;
    public ViewGroup adContainer;
    /**
     * onADLoaded shows the ad only while this is non-null, and onDestroy sets it back to null.
     */
    public SplashAD splashAD;

    /**
     * Styles only the first occurrence of linkText in text, and does nothing if it is absent.
     * spannable must wrap text so the indices match. Example: linkText of length 6 found at index
     * 10 covers [10, 16).
     */
    public void highlightLink(SpannableString spannable, String text, String linkText, String url) {
        int index = text.indexOf(linkText);
        if (index < 0) {
            return;
        }
        int end = linkText.length() + index;
        // Both spans cover the same range: one colours the text blue, and PrivacyLinkSpan receives
        // taps with the url; taps only arrive because onCreate sets LinkMovementMethod on the
        // TextView.
        spannable.setSpan(new ForegroundColorSpan(Color.BLUE), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new PrivacyLinkSpan(this, url), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void navigateToMain() {
        // Skipped if already navigated or finishing, so a dismiss after a no-ad, or a late
        // timeout, does not start MainActivity twice.
        if (!navigated && !isFinishing()) {
            navigated = true;
            // Cancels the pending timeout so it cannot run after this activity has started
            // leaving.
            handler.removeCallbacks(timeoutRunnable);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onADClicked() {
        Log.i(TAG, "Tencent splash clicked");
        AdEventReporter.report(this, "splash", "clicked", SPLASH_POS_ID);
    }

    @Override
    public void onADDismissed() {
        Log.i(TAG, "Tencent splash dismissed");
        AdEventReporter.report(this, "splash", "dismissed", SPLASH_POS_ID);
        // Dismissal is the normal way out after an ad has been shown.
        navigateToMain();
    }

    @Override
    public void onADExposure() {
        Log.i(TAG, "Tencent splash exposed");
        AdEventReporter.report(this, "splash", "exposed", SPLASH_POS_ID);
    }

    @Override
    public void onADLoaded(long expireTime) {
        Log.i(TAG, "Tencent splash loaded; expires=" + expireTime);
        AdEventReporter.report(this, "splash", "loaded", SPLASH_POS_ID);
        // The ad arrived, so the timeout is dropped before deciding whether to show it.
        handler.removeCallbacks(timeoutRunnable);
        // Shows nothing if the screen has already navigated, is finishing, or has released
        // splashAD.
        if (!navigated && !isFinishing() && splashAD != null) {
            splashAD.showAd(adContainer);
        }
    }

    @Override
    public void onADPresent() {
        Log.i(TAG, "Tencent splash presented");
        AdEventReporter.report(this, "splash", "presented", SPLASH_POS_ID);
    }

    @Override
    public void onADTick(long remainingMillis) {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Window window = getWindow();
        // Fullscreen flags plus immersive-sticky system UI hide the status and navigation bars;
        // BaseActivity skips its edge-to-edge styling for this class, so these flags are the only
        // window styling applied here.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.acy_splash);
        adContainer = findViewById(R.id.ad_container);
        // Mode 0 is MODE_PRIVATE; this preferences file also goes to the dialog's positive
        // listener.
        SharedPreferences sharedPreferences = getSharedPreferences("CONFIG", 0);
        // Consent is missing, so only the dialog is built and onCreate returns early;
        // initialization and ad requests wait for the dialog's buttons.
        if (!sharedPreferences.getBoolean("confirm", false)) {
            String agreement = getString(R.string.splash_agreement_full);
            SpannableString spannable = new SpannableString(agreement);
            highlightLink(spannable, agreement, "\u300a\u670d\u52a1\u534f\u8bae\u300b",
                    "https://www.company.example/TermsOfService.html");
            highlightLink(spannable, agreement, "\u300a\u9690\u79c1\u653f\u7b56\u300b",
                    "https://www.company.example/PrivacyPolicy.html");
            TextView view = new TextView(this);
            view.setText(spannable);
            view.setTextSize(16.0F);
            view.setLineSpacing(0.0F, 1.25F);
            // Converts dp to pixels; for example, at density 2.0 the sides get 48 px and the top
            // gets 32 px.
            int padH = Math.round(24.0F * getResources().getDisplayMetrics().density);
            int padTop = Math.round(16.0F * getResources().getDisplayMetrics().density);

            view.setPadding(padH, padTop, padH, 0);
            view.setMovementMethod(LinkMovementMethod.getInstance());
            DialogInterface.OnClickListener positiveListener = new DialogActionListener(this, sharedPreferences, 1);
            DialogInterface.OnClickListener negativeListener = new ConfirmDialogClickListener(this, 1);
            // The dialog cannot be cancelled, so the user must choose the positive or the negative
            // button.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("服务协议和隐私政策")
                    .setView(view)
                    .setPositiveButton("同意并继续", positiveListener)
                    .setNegativeButton("不同意并退出", negativeListener)
                    .setCancelable(false)
                    .create();
            DialogButtonColorListener listener = new DialogButtonColorListener(dialog);
            // Attached before show() so the listener runs when the dialog first appears.
            dialog.setOnShowListener(listener);
            dialog.show();
            return;
        }
        AppInitializer.INSTANCE.initialize();
        // Ads are requested only for users without lifetime access and only when both ids are
        // non-empty; otherwise MainActivity opens at once.
        if (!EntitlementManager.hasLifetimeAccess(this) && !TextUtils.isEmpty(GDT_APP_ID) && !TextUtils.isEmpty(SPLASH_POS_ID)) {
            // The timer starts before the SDK is asked to initialize, so the wait is bounded even
            // if no ad callback ever comes.
            handler.postDelayed(timeoutRunnable, TIMEOUT_MS);
            AdEventReporter.report(this, "splash", "request", SPLASH_POS_ID);
            SdkInitManager.requestInit(this, new SplashAdErrorCallback(this));
            return;
        }
        navigateToMain();
    }

    @Override
    public void onDestroy() {
        // Passing null removes every pending callback and message on this handler, including
        // timeoutRunnable.
        handler.removeCallbacksAndMessages(null);
        splashAD = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed by returning true, so the system never handles them on this
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNoAD(AdError adError) {
        handler.removeCallbacks(timeoutRunnable);
        // A null adError is logged and reported as "unknown" for both the code and the message.
        Log.w(TAG, "Tencent splash unavailable: " + (adError == null ? "unknown" : adError.getErrorCode() + ": " + adError.getErrorMsg()));
        AdEventReporter.reportError(this, "splash", "error", SPLASH_POS_ID, adError == null ? "unknown" : String.valueOf(adError.getErrorCode()), adError == null ? "unknown" : adError.getErrorMsg());
        navigateToMain();
    }
}
