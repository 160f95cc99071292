// Stand-in for the Umeng common SDK's UMConfigure (not served by any registry here): only the members this app calls.
// Nothing is sent anywhere: the stand-in keeps the settings and logs them locally.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Analytics start-up settings.
 */
public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static volatile String appKey;
    public static volatile String channel;
    public static volatile boolean processEvent;

    private UMConfigure() {
    }

    public static void init(Context context, String key, String channelName, int deviceType, String pushSecret) {
        appKey = key;
        channel = channelName;
        Log.i("UMConfigure", "init appKey=" + key + " channel=" + channelName + " deviceType=" + deviceType);
    }

    public static void setProcessEvent(boolean enable) {
        processEvent = enable;
    }
}
