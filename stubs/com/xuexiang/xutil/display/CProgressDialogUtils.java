// Stand-in for the XUtil library's CProgressDialogUtils (not served by any registry here): only the members this app calls.
package com.xuexiang.xutil.display;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * One app-wide progress dialog (spinner and message). Showing replaces the one open; both calls
 * may come from any thread and run on the main thread.
 */
public final class CProgressDialogUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static WeakReference<Dialog> current;

    private CProgressDialogUtils() {
    }

    public static void showProgressDialog(Activity activity, String message) {
        runOnMain(() -> {
            dismissCurrent();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setPadding(pad, pad, pad, pad);
            content.addView(new ProgressBar(activity));
            TextView text = new TextView(activity);
            text.setText(message);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            text.setPadding(pad, 0, 0, 0);
            content.addView(text);
            dialog.setContentView(content);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            current = new WeakReference<>(dialog);
        });
    }

    public static void cancelProgressDialog() {
        runOnMain(CProgressDialogUtils::dismissCurrent);
    }

    private static void dismissCurrent() {
        Dialog dialog = current == null ? null : current.get();
        current = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                // The window's activity is already gone.
            }
        }
    }

    private static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
