/*
 * Sets up Umeng analytics once, using the app key and channel read from the application's manifest
 * meta-data. initUmeng is synchronized and guarded by the initialized flag, so repeated or
 * concurrent calls run the setup only once. readManifestMetadata supplies both values and turns
 * every lookup problem into null.
 */
package app.analytics;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zalreza.solbelia.SolbeLiaApp;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public abstract class UmengInitializer {
    /**
     * Set only after every setup call succeeds, so a missing key or a thrown error leaves it false
     * and the next call tries again.
     */
    public static boolean initialized;

    public static synchronized boolean initUmeng(SolbeLiaApp appContext) {
        if (initialized) {
            return true;
        }

        String appKey = readManifestMetadata(appContext, "UMENG_APPKEY");
        String channel = readManifestMetadata(appContext, "UMENG_CHANNEL");
        if (TextUtils.isEmpty(channel)) {
            channel = "appvendor";
        }
        // Returns false without touching the flag, so a build whose manifest lacks the key never
        // initializes.
        if (TextUtils.isEmpty(appKey)) {
            Log.e("UMengInit", "UMENG_APPKEY is missing; analytics initialization skipped");
            return false;
        }

        try {
            UMConfigure.init(appContext, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
            UMConfigure.setProcessEvent(true);
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            initialized = true;
            Log.i("UMengInit", "Umeng initialized; channel=" + channel);
            return true;
        } catch (Throwable throwable) {
            Log.e("UMengInit", "Unable to initialize Umeng", throwable);
            return false;
        }
    }

    public static String readManifestMetadata(SolbeLiaApp appContext, String key) {
        try {
            PackageManager packageManager = appContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData == null) {
                return null;
            }

            String value = metaData.getString(key);
            // Null, wrong-typed and empty values all come back as null, because Bundle.getString
            // gives null for a non-String entry, so callers need only one emptiness check.
            return TextUtils.isEmpty(value) ? null : value;
        } catch (Exception e) {
            Log.e("UMengInit", "Unable to read manifest metadata " + key, e);
            return null;
        }
    }
}
