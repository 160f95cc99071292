package app.ui.event;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.zalreza.solbelia.SolbeLiaApp;
import com.zalreza.solbelia.activity.FeedBackActivity;
import com.zalreza.solbelia.activity.SplashActivity;
import com.zalreza.solbelia.util.update.UpdateTipDialog;

import app.storage.EncryptedPrefs;
import app.ui.UpdateHelper;

/**
 * which sets the action and the expected activity type: 0 FeedBackActivity, 1 SplashActivity, any
 * other UpdateTipDialog. A mismatch throws ClassCastException.
 */
public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final FragmentActivity activity;

    public ConfirmDialogClickListener(FragmentActivity fragmentActivity, int i) {
        this.which = i;
        this.activity = fragmentActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        FragmentActivity fragmentActivity = this.activity;
        switch (this.which) {
            case 0:
                int i2 = FeedBackActivity.DEFAULT_FLAG;
                ((FeedBackActivity) fragmentActivity).finish();
                return;
            case 1:
                int i3 = SplashActivity.DEFAULT_FLAG;
                SplashActivity splashActivity = (SplashActivity) fragmentActivity;
                int i4 = SolbeLiaApp.DEFAULT_FLAG;
                // Declining records agreed as false in EncryptedPrefs, then closes the splash
                // screen.
                EncryptedPrefs.app.setAgreed(false);
                splashActivity.finish();
                return;
            default:
                int i5 = UpdateTipDialog.DEFAULT_FLAG;
                UpdateTipDialog updateTipDialog = (UpdateTipDialog) fragmentActivity;
                // Dismiss the dialog first, then open the download page.
                dialogInterface.dismiss();
                UpdateHelper.openWebUrl(updateTipDialog, "https://www.pgyer.com/XUIDemo");
                return;
        }
    }
}
