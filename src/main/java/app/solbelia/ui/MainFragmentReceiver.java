/*
 * Reacts to broadcasts for MainFragment, and kind chooses the reaction. Kind 0 refreshes and may
 * start a one-time update check, and 1 records whether the VPN start action arrived. Kind 2 shows
 * an airplane-mode dialog, and any other kind handles USB connection state. Kind 2 and the USB
 * case skip their dialog or delayed action when the fragment is not resumed.
 */
package app.solbelia.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.fragment.MainFragment;

import app.aoa.TunnelFactory;
import app.aoa.VpnManager;
import app.core.ContextHolder;
import app.log.Log2;
import tasks.DelayedAction;
import app.ui.UpdateHelper;
import app.util.HashUtils;

public final class MainFragmentReceiver extends BroadcastReceiver {
    public final int kind;
    public final MainFragment fragment;
    public MainFragmentReceiver(MainFragment fragment, int kind) {
        super();
        this.kind = kind;
        this.fragment = fragment;
    }
    @Override
    public final void onReceive(Context context, Intent intent) {
        VpnManager vpnManager = TunnelFactory.vpnManager;
        MainFragment fragment = this.fragment;
        switch (kind) {
            case 0:
                fragment.refreshAll();
                // autoStartDone is set only for a logged-in user at state 2. A broadcast received
                // while logged out leaves it false, so a later broadcast can still run the check.
                if (vpnManager.state == 2 && !fragment.autoStartDone) {
                    if (EntitlementManager.isLoggedIn(context)) {
                        fragment.autoStartDone = true;
                        Log2.log(null, "MainFragment", "onReceive: STATUS_CONTENTED checkUpdate");
                        UpdateHelper.checkUpdate(context, false, new ForceUpdatePrompter(this));
                        return;
                    }
                    return;
                }
                return;
            case 1:
                Log2.log(null, "MainFragment", "test_b onReceive: " + intent.getAction());
                // Only that exact action sets usbLocked; any other action received here clears it.
                if ("com.com.zalreza.vpn.start".equals(intent.getAction())) {
                    fragment.usbLocked = true;
                } else {
                    fragment.usbLocked = false;
                }
                fragment.refreshAll();
                return;
            case 2:
                fragment.refreshAll();
                // The positive button maps to dialog kind 3, which requests a connection. The
                // negative button maps to kind 2, which opens MemberActivity.
                if (fragment.getActivity() != null && fragment.isResumed()) {
                    new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.airplane_mode_on)
                            .setMessage(R.string.airplane_mode_on_message)
                            .setPositiveButton(R.string.airplane_mode_on_turn_off, new MainFragmentDialogClickListener(fragment, 3))
                            .setNegativeButton(R.string.airplane_mode_settings, new MainFragmentDialogClickListener(fragment, 2))
                            .setNeutralButton(R.string.common_go_back, null).show();
                    return;
                }
                return;
            default:
                boolean connected = intent.getBooleanExtra("connected", false);
                Log2.log(null, "MainFragment", "USB_STATE connected=" + connected);
                // A missing connected extra counts as disconnected. The follow-up also needs state
                // 0, mode 4 without USB tethering, and an existing primaryButton.
                if (connected && fragment.isResumed() && vpnManager.state == 0
                        && HashUtils.readMode(ContextHolder.context) == 4 && !MainFragment.isUsbTetheringActive()
                        && fragment.primaryButton != null) {
                    // Posting on primaryButton runs DelayedAction kind 6 on the UI thread after
                    // 1200 ms.
                    fragment.primaryButton.postDelayed(new DelayedAction(6, this), 1200L);
                    return;
                }
                return;
        }
    }
}
