/*
 * Shows a short toast from any thread, using the context stored in ContextHolder, and hands the
 * work to MainThreadHelper's handler when it is called off the main looper.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.core.ContextHolder;

/**
 * Short toasts on the application context. Safe from any thread: off the main thread the toast is
 * posted to the main looper.
 */
public final class ToastUtils {
    private ToastUtils() {
    }

    public static void showToast(final String message) {
        final Context context = ContextHolder.context;
        // Before the Application has set the holder there is nothing to show the toast on.
        if (context == null || message == null) {
            return;
        }
        // Compares loopers rather than threads: only the main looper's thread shows the toast
        // directly. Other threads post a Runnable that has captured the final context and message.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            ((Handler) MainThreadHelper.handlerHelper.value).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
