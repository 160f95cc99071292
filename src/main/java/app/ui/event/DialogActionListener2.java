package app.ui.event;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.SslErrorHandler;

import app.outbox.OutboxRunnable;
import app.ui.ToastUtils;
import app.util2.CryptoUtils;
import app.util2.StatsUtils;
import app.web.PayWebClient;

import com.alipay.sdk.app.H5PayActivity;
import com.zalreza.solbelia.activity.LoginActivity;

/**
 * mode picks the action. target must be a LoginActivity for mode 0 and an OutboxRunnable for any
 * other mode, or the cast throws.
 */
public final class DialogActionListener2 implements DialogInterface.OnClickListener {
    private final int mode;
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
                LoginActivity a = (LoginActivity) this.target;
                try {
                    // If the account screen cannot start, this falls back to sync settings, and to
                    // a toast if neither starts.
                    Intent i = new Intent("android.settings.ADD_ACCOUNT_SETTINGS");
                    i.putExtra("account_types", new String[]{"com.google"});
                    a.startActivity(i);
                } catch (Throwable th) {
                    try {
                        a.startActivity(new Intent("android.settings.SYNC_SETTINGS"));
                    } catch (Throwable th2) {
                        ToastUtils.showToast(a.getString(2131755212));
                    }
                }
                break;
            }
            default: {
                // Declining cancels the SSL error handler so the page does not load. It records
                // the denial, replaces the cached key and closes the pay activity.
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
