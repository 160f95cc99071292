/*
 * Gives code that has no Context access to the application context through a static field, which
 * stays null until set is called.
 */
package app.core;

import android.content.Context;

/**
 * The application context, set once by SolbeLiaApp.onCreate.
 */
public final class ContextHolder {
    public static Context context;

    private ContextHolder() {
    }

    public static void set(Context application) {
        context = application;
    }
}
