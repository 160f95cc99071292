/*
 * Handles a dialog button press in one of two ways chosen by mode, with target cast to the type
 * that mode expects. Mode 0 sends the login screen to the system add-account page, falls back to
 * sync settings, and shows a toast if both fail. Any other mode cancels the pending SSL error,
 * records the denial in stats, replaces the cached key and closes the payment activity.
 */
package app.ui.event;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.SslErrorHandler;

import app.outbox.OutboxRunnable;
import app.ui.ToastUtils;
import app.util2.CryptoUtils;
import app.util2.StatsUtils;
import app.web.PayWebClient;

import com.alipay.sdk.app.H5PayActivity;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.R;

public final class DialogActionListener2 implements DialogInterface.OnClickListener {
    private final int mode;
    /**
     * Must be a LoginActivity for mode 0 and an OutboxRunnable for any other mode, or the cast
     * throws.
     */
    private final Object target;

    public DialogActionListener2(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                // Try to open account settings
                LoginActivity activity = (LoginActivity) this.target;
                try {
                    Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                    intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
                    activity.startActivity(intent);
                } catch (Throwable accountSettingsFailure) {
                    // Any throw from the first start, such as no activity matching the intent,
                    // lands here.
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
                    } catch (Throwable syncSettingsFailure) {
                        ToastUtils.showToast(activity.getString(R.string.go_settings_failed));
                    }
                }
                break;
            }
            default: {
                OutboxRunnable runnable = (OutboxRunnable) this.target;
                ((SslErrorHandler) runnable.handler).cancel();
                StatsUtils.recordWithTag(((PayWebClient) runnable.page).sdk,
                    "net", "SSLDenied", "2");
                CryptoUtils.cachedKey = CryptoUtils.createKey();
                ((H5PayActivity) runnable.activity).finish();
                break;
            }
        }
    }
}
