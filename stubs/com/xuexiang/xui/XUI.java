// Stand-in for the XUI library's XUI entry point (not served by any registry here): only the members this app calls.
package com.xuexiang.xui;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context the UI helpers use. The Application calls init once.
 */
public final class XUI {
    private static volatile Context context;

    private XUI() {
    }

    public static void init(Application application) {
        context = application.getApplicationContext();
    }

    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("XUI.init(Application) was not called");
        }
        return context;
    }
}
