// Stand-in for the Umeng common SDK's UMConfigure (not served by any registry here): only the members this app calls.
// Nothing is sent anywhere: the stand-in only logs the settings locally.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Analytics start-up settings.
 */
public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {
    }

    public static void init(Context context, String key, String channelName, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init appKey=" + key + " channel=" + channelName + " deviceType=" + deviceType);
    }

    /**
     * Ignored here; Umeng uses it to count events from sub-processes.
     */
    public static void setProcessEvent(boolean enable) {
    }
}
