// Stand-in for the Tencent GDT ad SDK's GlobalSetting (not served by any registry here): only the members this app calls.
package com.qq.e.comm.managers.setting;

/**
 * Process-wide switches the app sets before starting the SDK. The stand-in ignores them.
 */
public final class GlobalSetting {
    private GlobalSetting() {
    }

    public static void setAgreePrivacyStrategy(boolean agree) {
    }

    public static void setChannel(int value) {
    }

    public static void setEnableMediationTool(boolean enable) {
    }
}
