/*
 * One main-looper Handler, created when the class loads and wrapped in an ObjectHolder that
 * ToastUtils posts through.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import app.common.ObjectHolder;

/**
 * Holds the shared main-looper Handler that background code posts UI work to.
 */
public final class MainThreadHelper {
    public static final ObjectHolder handlerHelper = new ObjectHolder(new Handler(Looper.getMainLooper()));

    private MainThreadHelper() {
    }
}
