/*
 * Reads and writes the transport mode and the user-stopped flag in the CONFIG preferences, and
 * converts between mode numbers and their names. Many public methods are aliases that only forward
 * to readMode, setMode or setUserStopped, so a change to a stored key or a default reaches every
 * caller at once. Every write goes through apply: the in-memory preferences change at once, and
 * the disk write follows in the background.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.aoa.TunnelFactory;

import java.util.Locale;

/**
 * Transport-mode and user-flag preferences, all kept in CONFIG. Modes: 0 not chosen, 1 ADB relay,
 * 2 AOA, 3 USB host, 4 RNDIS, 5 Wi-Fi gateway client.
 */
public final class HashUtils {
    private static final String PREFS = "CONFIG";
    private static final String KEY_MODE = "transport_mode";
    private static final String KEY_USER_STOPPED = "user_stopped";
    /** Written by the mode dialog (MainFragmentClickListener) as "RNDIS" or "AOA". */
    private static final String KEY_USER_MODE = "user_mode";
    /** Index = mode; parseMode is the inverse. */
    private static final String[] MODE_NAMES = {"auto", "adb", "aoa", "host", "rndis", "wifi_client"};

    private HashUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored transport mode, 0 when none was chosen yet. */
    public static int readMode(Context context) {
        return prefs(context).getInt(KEY_MODE, 0);
    }

    public static int getMode(Context context) {
        return readMode(context);
    }

    public static int currentMode(Context context) {
        return readMode(context);
    }

    public static int getUsbMode(Context context) {
        return readMode(context);
    }

    public static int getServiceState(Context context) {
        return readMode(context);
    }

    public static void setMode(Context context, int mode) {
        // After apply returns, a read through the same preferences already sees the new mode, even
        // before the disk write finishes.
        prefs(context).edit().putInt(KEY_MODE, mode).apply();
    }

    public static void setUsbMode(Context context, int mode) {
        setMode(context, mode);
    }

    /** True when the user picked the driverless (RNDIS) USB mode in the mode dialog. */
    public static boolean isRndisMode(Context context) {
        // Reads user_mode, a key separate from transport_mode; a missing value or "AOA" gives
        // false.
        return "RNDIS".equals(prefs(context).getString(KEY_USER_MODE, null));
    }

    /** True when AOA is already the stored mode, so an attached accessory needs no switch. */
    public static boolean isAoaForced(Context context) {
        return readMode(context) == 2;
    }

    /**
     * "aoa", "rndis", ... or the mode number itself. Anything else throws IllegalArgumentException.
     */
    public static int parseMode(String name) {
        // Trimmed and lower-cased with Locale.US, so the match does not depend on the device
        // language. A null name matches no name and no number.
        String value = name == null ? "" : name.trim().toLowerCase(Locale.US);
        for (int i = 0; i < MODE_NAMES.length; i++) {
            // Each index is tried both as a name and as a digit string. Example: " AOA " becomes
            // "aoa" and matches index 2; "4" matches index 4; "6" matches nothing.
            if (MODE_NAMES[i].equals(value) || String.valueOf(i).equals(value)) {
                return i;
            }
        }
        // The message keeps the caller's untrimmed input.
        throw new IllegalArgumentException("unknown transport mode: " + name);
    }

    public static String modeName(int mode) {
        // Out-of-range numbers get a made-up name instead of an exception: 7 gives "mode7" and -1
        // gives "mode-1".
        return mode >= 0 && mode < MODE_NAMES.length ? MODE_NAMES[mode] : "mode" + mode;
    }

    /** Stores CONFIG user_stopped; while true, an attached accessory does not auto-start. */
    public static void setUserStopped(Context context, boolean stopped) {
        prefs(context).edit().putBoolean(KEY_USER_STOPPED, stopped).apply();
    }

    public static void setFlag(Context context, boolean stopped) {
        setUserStopped(context, stopped);
    }

    public static void setUserIntent(Context context, boolean stopped) {
        setUserStopped(context, stopped);
    }

    public static void applyMode(Context context, boolean stopped) {
        setUserStopped(context, stopped);
    }

    /**
     * Plain concatenation; StringBuilder appends a null argument as "null".
     */
    public static StringBuilder concat(String first, String second) {
        StringBuilder builder = new StringBuilder();
        builder.append(first);
        builder.append(second);
        return builder;
    }

    public static StringBuilder concatToBuilder(String first, String second) {
        return concat(first, second);
    }

    public static boolean isValidInput(Object input) {
        // Only a null check; the content of input is never examined.
        return input != null;
    }

    public static String classifyError(String message) {
        return TunnelFactory.classifyError(message);
    }
}
