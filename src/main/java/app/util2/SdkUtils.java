/*
 * Supplies device facts for analytics and opens the QQ join-group link. buildDeviceInfo reads
 * vendor, model and Android level through getVendorConfig, adds the app version when ContextHolder
 * already holds a context, and returns a new map on each call. joinQqGroup builds its link from
 * QQ_GROUP_KEY and reports whether any app took it.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.core.ContextHolder;
import app.util.VendorConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Device facts for analytics events and the QQ group join link.
 */
public abstract class SdkUtils {
    /**
     * Key of the app's QQ group, as issued by the QQ group page. A placeholder until the group is
     * set up.
     */
    static final String QQ_GROUP_KEY = "YOUR_QQ_GROUP_KEY";

    /**
     * Read fresh from Build on each call; these Build fields do not change while the process runs.
     */
    public static VendorConfig getVendorConfig() {
        return new VendorConfig(Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.VERSION.SDK_INT);
    }

    /**
     * Attributes sent with every analytics event: device vendor, model, Android level and, once
     * the application context is set, the app version.
     */
    public static Map<String, Object> buildDeviceInfo() {
        VendorConfig vendor = getVendorConfig();
        Map<String, Object> info = new HashMap<>();
        info.put("manufacturer", vendor.manufacturer);
        info.put("brand", vendor.brand);
        info.put("model", vendor.model);
        info.put("sdk_int", vendor.sdkInt);
        Context context = ContextHolder.context;
        // Before the context is set, the map simply has no app_version key.
        if (context != null) {
            try {
                info.put("app_version", context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (Exception ignored) {
                // An unknown version is left out.
            }
        }
        return info;
    }

    /**
     * Opens QQ's join-group page for the app's group. Returns false when no installed app
     * handles the link (QQ missing or too old).
     */
    public static boolean joinQqGroup(Activity activity) {
        if (activity == null) {
            return false;
        }
        // The group key is appended as the last parameter of the already encoded link, so it must
        // be usable in a URL exactly as it stands.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D"
                        + QQ_GROUP_KEY));
        // Any failure to start the activity, not only a missing handler, returns false.
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
