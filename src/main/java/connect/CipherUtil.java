/*
 * Writes one string setting into a private SharedPreferences file through apply, so the write to
 * disk happens in the background.
 */
package connect;

import android.content.Context;

/**
 * Small store for the Alipay SDK's own settings. A null store name means the SDK's default file.
 */
public abstract class CipherUtil {
    public static final String DEFAULT_STORE = "alipay_sdk_settings";

    public static void putString(String store, Context context, String key, String value) {
        // A null context or key does nothing and throws nothing.
        if (context == null || key == null) {
            return;
        }
        // Per SharedPreferences, a null value removes the key instead of storing anything.
        context.getSharedPreferences(store == null ? DEFAULT_STORE : store, Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }
}
