package app.aoa;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

/**
 * Cancelling the VPN disclosure dialog marks it as no longer showing and
 * clears the pending login state.
 */
public final class DisclosureCancelListener implements DialogInterface.OnCancelListener {

    public final VpnManager owner;
    public final FragmentActivity activity;

    public DisclosureCancelListener(VpnManager manager, FragmentActivity host) {
        owner = manager;
        activity = host;
    }

    @Override public final void onCancel(DialogInterface dialog) {
        // Cancelling saves nothing, so vpnDisclosureAccepted stays unset. Only the showing flag
        // and the pending login state are cleared.
        owner.dialogShowing = false;
        TunnelFactory.clearLoginState(activity);
    }
}
