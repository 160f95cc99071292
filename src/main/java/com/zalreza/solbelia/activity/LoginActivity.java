/*
 * Runs the sign-in screen: email, code and password fields, a send-code button, and a terms
 * checkbox whose text carries two clickable links. onActivityResult turns a provider token into a
 * hand-built JSON login request. The static onLoginSuccess either requests a reward or clears
 * login state, returns RESULT_OK and finishes. When opened from the login bootstrap flow, the
 * activity sets TunnelFactory.restartPending and listens for a bootstrap-ended broadcast. It marks
 * the bootstrap inactive if the user leaves without a token, and undoes the flag and receiver in
 * onDestroy.
 */
package com.zalreza.solbelia.activity;

import app.relay.RelayTunnel;

import app.net.ResultHandler;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalreza.solbelia.R;
import com.zalreza.solbelia.base.BaseActivity;
import com.zalreza.solbelia.EntitlementManager;
import com.xuexiang.xutil.display.CProgressDialogUtils;

import app.ui.event.DialogActionListener2;
import app.ui.event.LinkClickableSpan;
import app.ui.event.LoginCancelListener;
import app.ui.event.LoginSubmitListener;
import app.ui.event.NetworkEventReceiver;
import app.ui.event.SendEmailCodeClickListener;

import app.aoa.TunnelFactory;

import app.ui.ToastUtils;

import app.util2.AdEventReporter;

public class LoginActivity extends BaseActivity {

    /**
     * Cancelled in onDestroy so a running countdown cannot tick after the screen is gone.
     */
    public CountDownTimer countdownTimer;
    public String pendingToken;
    /**
     * Error text queued for later display. onResume shows it in a dialog and clears it, so each
     * message appears at most once.
     */
    public String pendingErrorMessage;

    public CheckBox agreeCheckBox;
    /**
     * Main-thread handler whose pending callbacks and messages are all dropped in onDestroy.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean isLoginFinished;
    public boolean isRewardAfterLogin;
    /**
     * Set from the fromLoginBootstrap extra. It enables the broadcast receiver, the restartPending
     * flag and the abandonment check in onStop.
     */
    public boolean isBootstrapLogin;
    /**
     * Registered only in bootstrap mode and null otherwise, which onDestroy checks before
     * unregistering.
     */
    public NetworkEventReceiver bootstrapReceiver;

    /**
     * Maps a server error code to a localized message. A null code gives the unknown-error text,
     * and send_fail and mail_not_configured share one message. An unlisted code such as "foo" is
     * inserted into the error_generic format.
     */
    public static String errorMessage(LoginActivity loginActivity, String code) {
        if (code == null) {
            return loginActivity.getString(R.string.error_unknown);
        }
        switch (code) {
            case "code_expired":
                return loginActivity.getString(R.string.error_code_expired);
            case "cooldown":
                return loginActivity.getString(R.string.error_cooldown);
            case "mailbox_full":
                return loginActivity.getString(R.string.error_mailbox_full);
            case "send_fail":
            case "mail_not_configured":
                return loginActivity.getString(R.string.error_send_failed);
            case "daily_limit":
                return loginActivity.getString(R.string.error_daily_limit);
            case "wrong_password":
                return loginActivity.getString(R.string.error_wrong_password);
            case "mailbox_unavailable":
                return loginActivity.getString(R.string.error_mailbox_unavailable);
            case "too_many_attempts":
                return loginActivity.getString(R.string.error_too_many_attempts);
            case "mailbox_invalid":
                return loginActivity.getString(R.string.error_mailbox_invalid);
            case "need_email_code":
                return loginActivity.getString(R.string.error_need_code);
            case "mailbox_not_found":
                return loginActivity.getString(R.string.error_mailbox_not_found);
            case "network":
                return loginActivity.getString(R.string.error_network);
            case "bad_email":
                return loginActivity.getString(R.string.error_invalid_email);
            case "delivery_failed":
                return loginActivity.getString(R.string.error_delivery_failed);
            case "code_too_many_tries":
                return loginActivity.getString(R.string.error_code_too_many_tries);
            case "bad_code":
                return loginActivity.getString(R.string.error_bad_code);
            default:
                return loginActivity.getString(R.string.error_generic, code);
        }
    }

    /**
     * Runs at most once per activity through isLoginFinished. In reward mode the screen stays open
     * and ResultHandler decides what follows. Otherwise it returns RESULT_OK and finishes.
     */
    public static void onLoginSuccess(LoginActivity loginActivity) {
        if (loginActivity.isLoginFinished) {
            return;
        }
        loginActivity.isLoginFinished = true;
        if (loginActivity.isRewardAfterLogin) {
            Log.i("SolbeLiaRewardTrace", "post-ad login succeeded; requesting authenticated reward");
            // A progress dialog covers the reward request. It is shown here and not dismissed in
            // this method.
            CProgressDialogUtils.showProgressDialog(loginActivity, loginActivity.getString(R.string.reward_progress_hint));
            EntitlementManager.instance.requestReward(loginActivity, new ResultHandler(1, loginActivity));
            return;
        }
        ToastUtils.showToast(loginActivity.getString(R.string.login_success));
        TunnelFactory.clearLoginState(loginActivity);
        loginActivity.setResult(RESULT_OK);
        loginActivity.finish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1001 with RESULT_OK and non-null data is handled. Cancelled or other
        // results are ignored without feedback.
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            String provider = data.getStringExtra("provider");
            String token = data.getStringExtra("token");
            // An empty or missing token shows an error toast and sends no login request.
            if (TextUtils.isEmpty(token)) {
                ToastUtils.showToast(getString(R.string.error_oauth_token_empty));
            } else {
                CProgressDialogUtils.showProgressDialog(this, getString(R.string.logging_in));
                RelayTunnel callback = new RelayTunnel(10, this);
                // Any provider other than google, including null, is sent as an apple
                // identityToken. The token passes through escapeJson before it is placed between
                // quotes in the hand-built body.
                if ("google".equals(provider)) {
                    EntitlementManager.instance.login(this,
                            "{\"method\":\"google\",\"idToken\":\"" + EntitlementManager.escapeJson(token) + "\"}", callback);
                } else {
                    EntitlementManager.instance.login(this,
                            "{\"method\":\"apple\",\"identityToken\":\"" + EntitlementManager.escapeJson(token) + "\"}", callback);
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        isRewardAfterLogin = getIntent().getBooleanExtra("com.zalreza.solbelia.extra.REWARD_AFTER_LOGIN", false);
        isBootstrapLogin = getIntent().getBooleanExtra("fromLoginBootstrap", false);
        // Bootstrap mode marks a restart as pending and listens for the bootstrap-ended broadcast.
        // onDestroy undoes both.
        if (isBootstrapLogin) {
            TunnelFactory.restartPending = true;
            bootstrapReceiver = new NetworkEventReceiver(this, 0);
            AdEventReporter.registerReceiver(this, bootstrapReceiver,
                    new IntentFilter("com.zalreza.solbelia.LOGIN_BOOTSTRAP_ENDED"));
        }
        EditText emailEdit = findViewById(R.id.login_email);
        EditText passwordEdit = findViewById(R.id.login_password);
        EditText codeEdit = findViewById(R.id.code_edit);
        TextView sendCodeButton = findViewById(R.id.send_code_button);
        agreeCheckBox = findViewById(R.id.agree_checkbox);
        String termsText = getString(R.string.terms_of_service);
        String privacyPolicyText = getString(R.string.privacy_policy);
        String fullAgreeText = getString(R.string.agree_terms_prefix_v3);
        SpannableString agreeSpannable = new SpannableString(fullAgreeText);
        // Each link span is applied only if its phrase appears in the translated sentence. A
        // translation that words it differently gets plain text for that part.
        int termsStartIndex = fullAgreeText.indexOf(termsText);
        if (termsStartIndex >= 0) {
            agreeSpannable.setSpan(
                    new LinkClickableSpan(this, "https://www.vendor.example/TermsOfService.html"),
                    termsStartIndex, termsStartIndex + termsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int privacyStartIndex = fullAgreeText.indexOf(privacyPolicyText);
        if (privacyStartIndex >= 0) {
            agreeSpannable.setSpan(
                    new LinkClickableSpan(this, "https://www.vendor.example/PrivacyPolicy.html"),
                    privacyStartIndex, privacyStartIndex + privacyPolicyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        agreeCheckBox.setText(agreeSpannable);
        // LinkMovementMethod makes the spans clickable inside the checkbox text, and the
        // transparent highlight suppresses the tap highlight.
        agreeCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        agreeCheckBox.setHighlightColor(android.graphics.Color.TRANSPARENT);
        agreeCheckBox.setChecked(false);

        findViewById(R.id.mine_kefu_close).setOnClickListener(new LoginCancelListener(this));
        sendCodeButton.setOnClickListener(
                new SendEmailCodeClickListener(this, emailEdit, sendCodeButton));
        // The login listener receives all three fields, while the send-code listener receives only
        // the email field and its own button.
        findViewById(R.id.login_button).setOnClickListener(
                new LoginSubmitListener(this, emailEdit, codeEdit, passwordEdit));

        // The Google and Apple sign-in buttons and the divider between them are hidden.
        findViewById(R.id.google_login_button).setVisibility(View.GONE);
        findViewById(R.id.apple_login_button).setVisibility(View.GONE);
        findViewById(R.id.divider_or).setVisibility(View.GONE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The queued error is cleared before the finishing check, so a message that arrives while
        // the activity is finishing is dropped, not shown later.
        if (pendingErrorMessage != null) {
            String errorMsgToShow = pendingErrorMessage;
            pendingErrorMessage = null;
            if (!isFinishing()) {
                boolean docIapExclusive = false;
                // Only when the message contains this exact phrase does the dialog gain a positive
                // button labelled open_setting, handled by DialogActionListener2. Otherwise the
                // confirm button is the only choice.
                if (errorMsgToShow != null && errorMsgToShow.contains("没有可用的 Google 账号")) {
                    docIapExclusive = true;
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.login_bootstrap_failed_title)
                        .setMessage(errorMsgToShow)
                        .setNegativeButton(R.string.confirm, null);
                if (docIapExclusive) {
                    dialogBuilder.setPositiveButton(R.string.open_setting, new DialogActionListener2(0, this));
                }
                dialogBuilder.show();
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Nothing happens outside bootstrap mode or during a configuration change, so a rotation
        // never counts as abandoning the bootstrap.
        if (!isBootstrapLogin || isChangingConfigurations()) {
            return;
        }
        // A stored token means login completed, so leaving the screen is not treated as
        // abandonment.
        if (EntitlementManager.prefs(this).getString("token", null) != null) {
            return;
        }
        android.content.SharedPreferences preferences = getApplicationContext()
                .getSharedPreferences("LOGIN_BOOTSTRAP", MODE_PRIVATE);
        // Only a bootstrap still flagged active in the LOGIN_BOOTSTRAP preferences is marked
        // inactive, with the interrupted message and the reason bootstrap_abandoned.
        if (preferences.getBoolean("active", false)) {
            TunnelFactory.markInactive(
                    this, getString(R.string.login_bootstrap_interrupted), "bootstrap_abandoned");
        }
    }

    @Override
    public final void onDestroy() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        pendingToken = null;
        // Dropping every queued callback stops delayed work from touching a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null);
        // The flag is reset on every destroy, even for an instance that never set it.
        TunnelFactory.restartPending = false;
        if (bootstrapReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. This and any other exception are swallowed so teardown always reaches
            // super.onDestroy.
            try {
                unregisterReceiver(bootstrapReceiver);
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }
}
