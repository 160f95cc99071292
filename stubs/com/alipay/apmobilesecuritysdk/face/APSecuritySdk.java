// Stand-in for the Alipay security SDK's APSecuritySdk (not served by any registry here): only the members this app calls.
package com.alipay.apmobilesecuritysdk.face;

import android.app.ActivityManager;

/**
 * Device-identity helper. The stand-in collects no identifiers of its own.
 */
public class APSecuritySdk {
    /** No identifier collected by the SDK: callers fall back to their own lookup. */
    public String getAndroidId() {
        return null;
    }

    /** True while no component of this process is in the foreground. */
    public boolean isBackgroundRunning() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
