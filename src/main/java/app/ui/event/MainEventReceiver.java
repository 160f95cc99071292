/*
 * Receives broadcasts for the main screen and reacts according to the mode fixed at construction.
 * Mode 0 logs a one-time analytics event the first time a connected flag arrives, and saves that
 * it happened. Mode 1 opens the login screen when login bootstrap connects, or shows a toast when
 * it ends. Any other mode asks the activity to check whether the session has expired.
 */
package app.ui.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.aoa.TunnelFactory;
import app.core.ContextHolder;
import app.ui.ToastUtils;
import app.util2.SdkUtils;

import com.zalreza.solbelia.AppGlobals;
import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.activity.MainActivity;
import com.zalreza.solbelia.R;
import com.umeng.analytics.MobclickAgent;

public final class MainEventReceiver extends BroadcastReceiver {
    private final int mode;
    private final MainActivity activity;

    public MainEventReceiver(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.mode) {
            case 0: {
                // getExtras() is used directly, so the broadcast must carry extras; a missing
                // connected key reads as false.
                boolean connected = intent.getExtras().getBoolean("connected");
                if (AppGlobals.firstUsbConnect && connected) {
                    // Clearing the in-memory flag first means later broadcasts in this process
                    // skip the event, and the CONFIG preference records the same fact.
                    AppGlobals.firstUsbConnect = false;
                    MobclickAgent.onEventObject(
                            this.activity, "first_usb_connect_v2", SdkUtils.buildDeviceInfo());
                    ContextHolder.context.getSharedPreferences("CONFIG", 0).edit()
                            .putBoolean("first_usb_connect_v2", false).apply();
                }
                break;
            }
            case 1: {
                MainActivity a = this.activity;
                if ("com.zalreza.solbelia.LOGIN_BOOTSTRAP_CONNECTED".equals(intent.getAction())) {
                    // Login opens only when there is no token and the login prefs mark it active.
                    // A login screen already on top is reused.
                    if (EntitlementManager.getToken(a) == null
                            && TunnelFactory.loginPrefs(this.activity).getBoolean("active", false)) {
                        // Marks on the activity that a login launch from bootstrap is under way.
                        a.loginBootstrapLaunching = true;
                        Intent login = new Intent(a, LoginActivity.class);
                        login.putExtra("fromLoginBootstrap", true);
                        login.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        a.startActivity(login);
                    }
                } else if ("com.zalreza.solbelia.LOGIN_BOOTSTRAP_ENDED".equals(intent.getAction())
                        && !TunnelFactory.restartPending) {
                    String msg = intent.getStringExtra("loginBootstrapEndMessage");
                    ToastUtils.showToast(msg == null || msg.isEmpty() ? a.getString(R.string.login_bootstrap_ended) : msg);
                }
                break;
            }
            default: {
                this.activity.checkSessionExpired();
                break;
            }
        }
    }
}
