package app.core;

import android.content.Context;

/**
 * The application context, set once by SolbeLiaApp.onCreate. Both fields hold the same object.
 */
public final class ContextHolder {
    public static Context context;
    public static Context appContext;

    private ContextHolder() {
    }

    public static void set(Context application) {
        context = application;
        appContext = application;
    }
}
