/*
 * Holds the activity, a URL and the lazily created loading dialog, plus a main-looper handler that
 * dismisses that dialog.
 */
package app.web;

import android.app.Activity;
import android.os.Looper;

public final class DialogHost {
    public LoadingDialog dialog;
    public final Activity activity;

    public final String url;
    public final TunnelHandler handler;

    public DialogHost(Activity activity, String url) {
        // Built on the main looper, so the handler's dismiss scheduling runs on the UI thread.
        this.handler = new TunnelHandler(this, Looper.getMainLooper());
        this.activity = activity;
        this.url = url;
    }

}
