/*
 * Handles the disclosure dialog's confirm click: it saves acceptance, clears the owner's showing
 * flag, then resumes starting the VPN with the carried intent.
 */
package app.aoa;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

/**
 * Records that the VPN disclosure was accepted and continues starting the VPN.
 */
public final class DisclosureAcceptListener implements DialogInterface.OnClickListener {

    public final VpnManager owner;
    public final FragmentActivity activity;
    public final Intent intent;

    public DisclosureAcceptListener(VpnManager manager, FragmentActivity host, Intent carriedIntent) {
        owner = manager;
        activity = host;
        intent = carriedIntent;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        // Uses apply, so the flag is written asynchronously while startVpn proceeds right away.
        activity.getSharedPreferences("CONFIG", 0).edit().putBoolean("vpnDisclosureAccepted", true).apply();
        owner.dialogShowing = false;
        owner.startVpn(intent, activity);
    }
}
