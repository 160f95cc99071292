/*
 * Logs the user out by stopping a running tunnel, clearing the stored user entry and telling the
 * entitlement manager to log out. It then asks the fragment to refresh through runOnMainThread.
 */
package app.solbelia.ui;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.aoa.TunnelFactory;
import app.aoa.VpnManager;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.fragment.UserFragment;

public final class LogoutClickListener implements View.OnClickListener {
    public final UserFragment fragment;

    public LogoutClickListener(UserFragment userFragment) {
        this.fragment = userFragment;
    }

    @Override
    public void onClick(View view) {
        UserFragment userFragment = this.fragment;
        FragmentActivity activity = userFragment.getActivity();
        // Nothing is touched while the fragment is detached, because the preferences and the
        // tunnel stop both need the activity as a Context.
        if (activity == null) {
            return;
        }
        VpnManager vpnManager = TunnelFactory.vpnManager;
        // Any nonzero state counts as running. The shared state is set back to 0 right after the
        // stop request, so later checks in other listeners see the tunnel as stopped.
        if (vpnManager.state != 0) {
            VpnManager.stopVpnManually(activity);
            vpnManager.state = 0;
        }
        // Putting null under "User" removes that key. apply() writes the change to disk
        // asynchronously.
        activity.getSharedPreferences("LOGIN_USER", 0).edit().putString("User", null).apply();
        EntitlementManager.instance.logout(activity);
        userFragment.runOnMainThread();
    }
}
