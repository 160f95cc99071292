/*
 * Runnable that shows the host's loading dialog when mode is 0 and dismisses it for any other
 * mode; it touches views, so it runs through runOnUiThread.
 */
package app.web;

import android.app.Dialog;

import support.logging.LogWriter;

public final class DialogTask implements Runnable {
    public final int mode;
    public final DialogHost host;

    public DialogTask(DialogHost host, int showMode) {
        this.mode = showMode;
        this.host = host;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                DialogHost dialogHost = host;
                if (dialogHost.dialog == null) {
                    dialogHost.dialog = new LoadingDialog(dialogHost, dialogHost.activity);
                    // Created once and reused; not cancelable, so only a later dismiss task closes
                    // it.
                    dialogHost.dialog.setCancelable(false);
                }
                try {
                    if (!dialogHost.dialog.isShowing()) {
                        dialogHost.dialog.show();
                        // Ten-second safety timeout: the host's TunnelHandler turns any message
                        // into a dismiss task, so the dialog closes even if nobody dismisses it.
                        // It is only armed when the dialog was not already showing.
                        dialogHost.handler.sendEmptyMessageDelayed(1, 10000L);
                    }
                } catch (Exception e) {
                    LogWriter.formatStackTrace(e);
                }
                break;
            default:
                DialogHost dialogHost1 = host;
                Dialog dialog = dialogHost1.dialog;
                if (dialog != null && dialog.isShowing()) {
                    try {
                        // Drops the pending timeout so it cannot fire a second dismiss after this
                        // one.
                        dialogHost1.handler.removeMessages(1);
                        dialogHost1.dialog.dismiss();
                    } catch (Exception e) {
                        LogWriter.formatStackTrace(e);
                    }
                }
                break;
        }
    }
}
