/*
 * Toggles the Wi-Fi client tunnel. A user who is not logged in gets a toast and the login screen.
 * Otherwise the tap stops the tunnel when mode 5 is stored and the shared state is nonzero, and in
 * every other case stores mode 5 and starts it. Link state and the report holder are reset before
 * either branch runs.
 */
package app.solbelia.ui;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.aoa.TunnelFactory;
import app.aoa.VpnManager;
import app.log.Log2;
import app.ui.ToastUtils;
import app.util.HashUtils;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.fragment.WifiFragment;
import com.zalreza.solbelia.R;

public final class WifiConnectClickListener implements View.OnClickListener {

    public final WifiFragment fragment;

    public WifiConnectClickListener(WifiFragment wifiFragment) {
        this.fragment = wifiFragment;
    }

    @Override
    public void onClick(View view) {
        WifiFragment wifiFragment = this.fragment;
        FragmentActivity activity = wifiFragment.getActivity();
        if (!EntitlementManager.isLoggedIn(activity)) {
            ToastUtils.showToast(wifiFragment.getString(R.string.login_required_toast));
            wifiFragment.startActivity(new Intent(wifiFragment.getActivity(), LoginActivity.class));
            return;
        }
        int mode = HashUtils.getMode(wifiFragment.getActivity());
        VpnManager vpnManager = TunnelFactory.vpnManager;
        // Both conditions must hold to count as connected. For example, mode 5 with state 0, or
        // mode 3 with state 1, both take the start branch.
        boolean connected = mode == 5 && vpnManager.state != 0;
        wifiFragment.resetLinkState();
        wifiFragment.reportHolder.reset();
        if (!connected) {
            // Mode 5 is saved before starting, so later getMode reads, such as the one in
            // WifiStatusRunnable, already see it.
            HashUtils.setMode(wifiFragment.getActivity(), 5);
            Log2.info("WifiFragment", "User requested WIFI_CLIENT connection");
            // State becomes 1 and the status refreshes only when startVpn returns true. On false,
            // mode stays 5 and nothing else changes.
            if (vpnManager.startVpn(new Intent(), wifiFragment.getActivity())) {
                vpnManager.state = 1;
                wifiFragment.updateStatus();
            }
            return;
        }
        VpnManager.stopVpnManually(wifiFragment.getActivity());
        // The shared state is reset right after the stop request, before the status view is
        // refreshed.
        vpnManager.state = 0;
        wifiFragment.updateStatus();
    }
}
