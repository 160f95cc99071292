/*
 * Handles MainFragment's connect button. Outside mode 5, a click while a session exists stops it.
 * Otherwise the click checks login, USB mode and tethering, then starts the VPN through
 * TunnelFactory.vpnManager. The login redirect, the stop branch and the tether dialog each end the
 * click early. The one-time analytics flags in AppGlobals are cleared both in memory and in the
 * CONFIG preferences. A successful start sets vpnManager.state to 1 and switches the fragment's
 * views to the connecting look.
 */
package app.solbelia.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.view.View;

import com.zalreza.solbelia.AppGlobals;
import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.fragment.MainFragment;
import com.umeng.analytics.MobclickAgent;

import app.aoa.TunnelFactory;
import app.aoa.VpnManager;
import app.core.ContextHolder;
import app.log.Log2;
import app.ui.ToastUtils;
import app.util.HashUtils;
import app.util2.SdkUtils;

public final class ConnectClickListener implements View.OnClickListener {
    public final MainFragment fragment;
    public ConnectClickListener(MainFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v) {
        MainFragment fragment = this.fragment;
        // isNeedLogin is read again near the end. A user who is not logged in but passes the
        // network check below may still start, and a login-granted record is then written.
        boolean isNeedLogin = !EntitlementManager.isLoggedIn(fragment.getActivity());
        if (isNeedLogin) {
            ConnectivityManager connectivityManager = (ConnectivityManager) fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetwork needs API 23. On older devices, or with no active network or no
            // capabilities, a user who is not logged in falls through to the start path.
            if (connectivityManager != null && Build.VERSION.SDK_INT >= 23) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities != null) {
                        if (networkCapabilities.hasCapability(12) && networkCapabilities.hasCapability(16)) {
                            ToastUtils.showToast(fragment.getString(R.string.toast_please_login_bind));
                            fragment.startActivity(new Intent(fragment.getActivity(), LoginActivity.class));
                            return;
                        }
                    }
                }
            }
        }
        if (AppGlobals.firstOpenLine) {
            AppGlobals.firstOpenLine = false;
            MobclickAgent.onEventObject(fragment.getActivity(), "first_open_line_v2", SdkUtils.buildDeviceInfo());
            ContextHolder.context.getSharedPreferences("CONFIG", 0).edit().putBoolean("first_open_line_v2", false).apply();
        }
        Log2.log(null, "MainFragment", "onClick isVpnRunning: " + fragment.usbLocked);
        // Outside mode 5, a non-zero state means a session exists, so this click stops it. State
        // and usbLocked are cleared right after the stop call, and the UI is refreshed from them.
        if (HashUtils.readMode(ContextHolder.context) != 5) {
            VpnManager vpnManager = TunnelFactory.vpnManager;
            if (vpnManager.state != 0) {
                fragment.reportState.reset();
                VpnManager.stopVpnManually(fragment.getActivity());
                vpnManager.state = 0;
                fragment.usbLocked = false;
                fragment.refreshAll();
                return;
            }
        }
        MainFragment.setUsbMode(HashUtils.isRndisMode(ContextHolder.context));
        // In mode 4 a start needs either active USB tethering or a USB accessory. Without either,
        // only the tether dialog appears.
        if (HashUtils.readMode(ContextHolder.context) == 4 && !MainFragment.isUsbTetheringActive() && !MainFragment.hasUsbAccessory()) {
            fragment.showTetherDialog(fragment.getString(R.string.tether_open_dialog_title), fragment.getString(R.string.tether_open_dialog_message));
            return;
        }
        if (AppGlobals.firstAdbOpen) {
            AppGlobals.firstAdbOpen = false;
            MobclickAgent.onEventObject(fragment.getActivity(), "first_adb_opend_v2", SdkUtils.buildDeviceInfo());
            ContextHolder.context.getSharedPreferences("CONFIG", 0).edit().putBoolean("first_adb_opend_v2", false).apply();
        }
        HashUtils.applyMode(fragment.getActivity(), false);
        if (isNeedLogin) {
            // For a user who is not logged in, the login preferences mark a fresh session: active,
            // startedAt now, connectedAt zeroed and any endMessage removed.
            TunnelFactory.loginPrefs(fragment.getActivity()).edit().putBoolean("active", true).putLong("startedAt", System.currentTimeMillis()).putLong("connectedAt", 0L).remove("endMessage").apply();
            ToastUtils.showToast(fragment.getString(R.string.toast_login_granted));
        }
        fragment.reportState.reset();
        // State 1 and the connecting UI are applied only when startVpn returns true. A refused
        // start leaves the screen unchanged, though the report state was already reset.
        if (TunnelFactory.vpnManager.startVpn(new Intent(), fragment.getActivity())) {
            TunnelFactory.vpnManager.state = 1;
            fragment.loadingView.setVisibility(View.VISIBLE);
            fragment.statusIcon.setVisibility(View.GONE);
            fragment.statusTitle.setText(R.string.connecting_title);
            fragment.statusSubtitle.setText(R.string.connecting_subtitle);
            fragment.primaryButton.setText(R.string.label_connecting);
            fragment.primaryButton.setBackgroundTintList(ColorStateList.valueOf(0xFF3B414B));
            fragment.updateTrafficPanel();
            fragment.updateModeButtons();
            fragment.updateTipVisibility(1);
        }
    }
}
