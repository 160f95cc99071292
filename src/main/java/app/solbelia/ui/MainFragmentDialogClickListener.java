/*
 * Handles dialog button presses for MainFragment by kind. Kind 0 opens tethering settings, 1 only
 * closes the dialog, 2 opens MemberActivity, and any other kind requests a connection. Kinds 0 and
 * 1 also clear the fragment's dialogShowing flag and dismiss the dialog themselves.
 */
package app.solbelia.ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.zalreza.solbelia.R;
import com.zalreza.solbelia.activity.MemberActivity;
import com.zalreza.solbelia.fragment.MainFragment;

import app.log.Log2;
import app.ui.ToastUtils;

public final class MainFragmentDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainFragment fragment;
    public MainFragmentDialogClickListener(MainFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainFragment fragment = this.fragment;
        switch (kind) {
            case 0:
                fragment.dialogShowing = false;
                dialogInterface.dismiss();
                // autoTetherPending is raised before any settings screen opens and lowered only if
                // none could be launched.
                fragment.autoTetherPending = true;
                // The intents are tried in order: the generic tether action, then two explicit
                // settings components, then wireless settings. The first that starts ends the
                // click, and each failure is logged before the next one is tried.
                Intent[] intents = {
                    new Intent("android.settings.TETHER_SETTINGS"),
                    new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings")),
                    new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity")),
                    new Intent(Settings.ACTION_WIRELESS_SETTINGS)
                };
                for (Intent intent : intents) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        fragment.startActivity(intent);
                        return;
                    } catch (Exception e) {
                        Log2.log(null, "MainFragment", "tether-settings intent failed: " + intent + " (" + e.getMessage() + ")");
                    }
                }
                // Reached only when every intent threw: the pending flag is reset and an error
                // toast is shown.
                fragment.autoTetherPending = false;
                ToastUtils.showToast(fragment.getString(R.string.err_tether_no_settings));
                return;
            case 1:
                fragment.dialogShowing = false;
                dialogInterface.dismiss();
                return;
            case 2:
                fragment.startActivity(new Intent(fragment.getActivity(), MemberActivity.class));
                return;
            default:
                fragment.requestConnection();
                return;
        }
    }
}
