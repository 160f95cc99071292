/*
 * Cleans up when a dialog closes, and kind decides how target is read. Kind 0 casts target to
 * MainFragment and drops the two mode radio references taken while building the mode dialog. Any
 * other kind casts target to VpnManager and clears its dialogShowing flag.
 */
package app.solbelia.ui;

import android.content.DialogInterface;

import com.zalreza.solbelia.fragment.MainFragment;

import app.aoa.VpnManager;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;
    public DismissListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                MainFragment fragment = (MainFragment) target;
                fragment.modeRadioFirst = null;
                fragment.modeRadioSecond = null;
                return;
            default:
                ((VpnManager) target).dialogShowing = false;
                return;
        }
    }
}
