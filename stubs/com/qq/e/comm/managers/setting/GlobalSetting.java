// Stand-in for the Tencent GDT ad SDK's GlobalSetting (not served by any registry here): only the members this app calls.
package com.qq.e.comm.managers.setting;

/**
 * Process-wide switches the app sets before starting the SDK. The stand-in only keeps them.
 */
public final class GlobalSetting {
    public static volatile boolean agreePrivacyStrategy;
    public static volatile int channel;
    public static volatile boolean enableMediationTool;

    private GlobalSetting() {
    }

    public static void setAgreePrivacyStrategy(boolean agree) {
        agreePrivacyStrategy = agree;
    }

    public static void setChannel(int value) {
        channel = value;
    }

    public static void setEnableMediationTool(boolean enable) {
        enableMediationTool = enable;
    }
}
