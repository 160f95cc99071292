package app.ui.event;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zalreza.solbelia.activity.SplashActivity;

/**
 * Runs on show because AlertDialog buttons exist only after the dialog is shown; getButton returns
 * null before that.
 */
public final class DialogButtonColorListener implements DialogInterface.OnShowListener {
    public final AlertDialog alertDialog;

    public DialogButtonColorListener(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        int i = SplashActivity.DEFAULT_FLAG;
        AlertDialog alertDialog = this.alertDialog;
        // -1 and -2 are the positive and negative buttons; -16777216 is 0xFF000000, opaque black.
        alertDialog.getButton(-1).setTextColor(-16777216);
        alertDialog.getButton(-2).setTextColor(-16777216);
    }
}
