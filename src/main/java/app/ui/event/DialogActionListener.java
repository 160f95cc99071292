/*
 * Handles dialog buttons across several screens, chosen by a kind code, with target and extra cast
 * to what each kind needs. Kind 0 resends feedback, kind 1 records consent and moves from splash
 * to the main screen, kind 2 asks the account server to delete the account, and any other kind
 * clears VPN login state. The deletion path builds an authorized POST and enqueues it, so its
 * outcome arrives later in AccountDeleteCallback, not in this method.
 */
package app.ui.event;

import app.net.BackoffState;
import app.net.HttpCalls;
import app.net.HttpRequestBuilder;
import app.net.HttpRequest;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import app.aoa.TunnelFactory;
import app.aoa.VpnManager;
import app.relay.RelayTunnel;
import app.rewardad.SdkInitManager;
import app.storage.EncryptedPrefs;
import app.ui.ToastUtils;
import app.util2.CryptoUtils;

import com.zalreza.solbelia.AccountDeleteCallback;
import com.zalreza.solbelia.EntitlementCallback;
import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.SolbeLiaApp;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.activity.FeedBackActivity;
import com.zalreza.solbelia.activity.SplashActivity;
import com.zalreza.solbelia.fragment.UserFragment;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public DialogActionListener(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                FeedBackActivity feedBackActivity = (FeedBackActivity) target;
                // The extra string goes in as submitFeedback's first argument and the trimmed
                // detail text as its second; both are read at click time.
                feedBackActivity.submitFeedback((String) extra, feedBackActivity.detailInput.getText().toString().trim());
                return;
            case 1:
                // Consent is recorded twice: as confirm set to true in the preferences passed as
                // extra, and in the encrypted store. NetworkEventReceiver reads a confirm key from
                // preferences named CONFIG.
                SplashActivity splashActivity = (SplashActivity) target;
                ((SharedPreferences) extra).edit().putBoolean("confirm", true).apply();
                EncryptedPrefs.app.setAgreed(true);
                // Navigation is called right after the init request. Warm-up failures are only
                // logged, by SdkWarmUpCallback.
                SdkInitManager.requestInit(splashActivity, new SdkWarmUpCallback());
                splashActivity.navigateToMain();
                return;
            case 2:
                UserFragment userFragment = (UserFragment) target;
                // The manage button is disabled before any request, so a second tap can't start
                // another deletion while this one is pending.
                userFragment.manageButton.setEnabled(false);
                ToastUtils.showToast(userFragment.getString(R.string.account_deletion_submitting));
                EntitlementManager entitlementManager = EntitlementManager.instance;
                FragmentActivity fragmentActivity = (FragmentActivity) extra;
                EntitlementCallback entitlementCallback = new EntitlementCallback(userFragment, fragmentActivity, 2);
                String token = EntitlementManager.prefs(fragmentActivity).getString("token", null);
                // Without a stored token no request is sent. The manager logs out locally and
                // reports failure through the same callback, with true as its flag.
                if (token == null) {
                    entitlementManager.logout(fragmentActivity);
                    entitlementManager.postFailure(entitlementCallback, true, null);
                } else {
                    // A new builder is made per request. The token goes in a Bearer Authorization
                    // header, and the body is an empty JSON object.
                    HttpRequestBuilder requestBuilder = new HttpRequestBuilder(0);
                    requestBuilder.url("https://account.vendor.example/account/delete");
                    String authorization = "Bearer ".concat(token);
                    ((RelayTunnel) requestBuilder.headers).replaceEntry("Authorization", authorization);
                    requestBuilder.method("POST", CryptoUtils.createBody(EntitlementManager.JSON_MEDIA_TYPE, "{}"));
                    HttpRequest request = requestBuilder.build();
                    // The start time from beginRequest is handed, together with the request, to
                    // AccountDeleteCallback.
                    long startTime = entitlementManager.beginRequest(request.request);
                    BackoffState httpClient = entitlementManager.httpClient;
                    HttpCalls.create(httpClient, request).enqueue(new AccountDeleteCallback(entitlementManager, entitlementCallback, fragmentActivity, request, startTime));
                }
                return;
            default:
                ((VpnManager) target).dialogShowing = false;
                // Here target is the VPN manager, whose dialogShowing flag was just reset, and
                // extra is the activity used to clear login state and show the toast.
                FragmentActivity activity = (FragmentActivity) extra;
                TunnelFactory.clearLoginState(activity);
                ToastUtils.showToast(activity.getString(R.string.vpn_log_off_now));
                return;
        }
    }
}
