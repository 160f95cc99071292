/*
 * Dialog button handler that branches on a fixed code. Code 0 closes the feedback screen, 1
 * withdraws the stored agreement and closes the splash screen, and any other code dismisses the
 * dialog and opens an external page from the update tip dialog.
 */
package app.ui.event;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.zalreza.solbelia.activity.FeedBackActivity;
import com.zalreza.solbelia.activity.SplashActivity;
import com.zalreza.solbelia.util.update.UpdateTipDialog;

import app.storage.EncryptedPrefs;
import app.ui.UpdateHelper;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final int which;
    /**
     * Stored as FragmentActivity, so each branch casts it to the screen that code expects; a code
     * paired with the wrong activity throws ClassCastException.
     */
    public final FragmentActivity activity;

    public ConfirmDialogClickListener(FragmentActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int button) {
        switch (this.which) {
            case 0:
                ((FeedBackActivity) activity).finish();
                return;
            case 1:
                SplashActivity splashActivity = (SplashActivity) activity;
                // The encrypted agreement flag is set to false before the splash screen finishes.
                EncryptedPrefs.app.setAgreed(false);
                splashActivity.finish();
                return;
            default:
                UpdateTipDialog updateTipDialog = (UpdateTipDialog) activity;
                // The dialog is dismissed explicitly before the browser page is opened.
                dialogInterface.dismiss();
                UpdateHelper.openWebUrl(updateTipDialog, "https://www.pgyer.com/XUIDemo");
                return;
        }
    }
}
