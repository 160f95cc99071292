/*
 * Holds process-wide state in static fields: the shared Config, the last share time and four
 * first-use flags. load copies these values out of the CONFIG preferences file at startup. Other
 * code reads and clears the fields directly, so load must run before anything consults them; until
 * then the flags read true and shareTime reads 0.
 */
package com.zalreza.solbelia;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalreza.solbelia.info.Config;

/**
 * Process-wide values. The first-use flags start from CONFIG (default true) and each one is set
 * false, in memory and in CONFIG, by the code that reports its one-time event.
 */
public final class AppGlobals {
    public static Config config;
    /** Time of the last share, also kept as CONFIG "shareTime". */
    public static long shareTime;
    public static boolean firstUsbConnect = true;
    public static boolean firstAdbOpen = true;
    public static boolean firstOpenLine = true;
    public static boolean firstLineOpened = true;

    private AppGlobals() {
    }

    /** Called once by SolbeLiaApp.onCreate. */
    public static void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        shareTime = prefs.getLong("shareTime", 0L);
        // A key missing from CONFIG means the event has not been reported yet, so each flag
        // defaults to true.
        firstUsbConnect = prefs.getBoolean("first_usb_connect_v2", true);
        firstAdbOpen = prefs.getBoolean("first_adb_opend_v2", true);
        firstOpenLine = prefs.getBoolean("first_open_line_v2", true);
        firstLineOpened = prefs.getBoolean("first_line_opened_v2", true);
    }
}
