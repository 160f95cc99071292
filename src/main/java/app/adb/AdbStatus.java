/*
 * A static accessor that returns the stored transport mode for this phone, read through
 * HashUtils.readMode with the given context.
 */
package app.adb;

import android.content.Context;

import app.util.HashUtils;

/**
 * What the ADB gateway checks before it shares the computer link: the transport mode stored for
 * this phone. Mode 5 (this phone is itself a Wi-Fi gateway client) rules the gateway out.
 */
public final class AdbStatus {
    private AdbStatus() {
    }

    public static int getState(Context context) {
        return HashUtils.readMode(context);
    }
}
