/*
 * Reads one ID from a system content provider and keeps all of its state in static fields; the
 * instance itself holds nothing. getInstance must run first, because it stores the application
 * context and reads the support flag, and queryId does nothing while context is null. queryId
 * never consults supported and returns nothing; callers read oaid afterwards.
 */
package oaid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import observer.OaidObserver;

/**
 * Reads the advertising ID (OAID) that vivo devices publish through their ID content provider.
 * State is kept in statics: the app context, whether the device supports the provider, the last
 * ID read and the change observer.
 */
public final class OaidProvider {
    public static final String OAID_URI = "content://com.vivo.vms.IdProvider/IdentifierId/OAID";

    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile OaidProvider instance;
    public static Context context;
    public static boolean supported;
    public static String oaid;
    public static OaidObserver observer;

    private OaidProvider() {
    }

    /**
     * Creates the provider once. Support is read from the system property
     * persist.sys.identifierid.supported ("1" = supported).
     */
    public static OaidProvider getInstance(Context ctx) {
        // The unsynchronized test skips the lock once the instance exists; the second test inside
        // stops two racing threads from both creating it. Later calls with another context keep
        // the first context stored.
        if (instance == null) {
            synchronized (OaidProvider.class) {
                if (instance == null) {
                    // The application context is stored, so the static field never holds an
                    // activity.
                    context = ctx.getApplicationContext();
                    supported = "1".equals(systemProperty("persist.sys.identifierid.supported"));
                    instance = new OaidProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Queries the provider for an ID and stores it in oaid. Type 0 is the OAID, the only type
     * this app reads; other types are ignored.
     */
    public static void queryId(int type) {
        if (type != 0 || context == null) {
            return;
        }
        // try-with-resources closes the cursor on every path and skips the close when query
        // returned null.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(OAID_URI), null, null, null, null)) {
            // Only the first row is read.
            if (cursor != null && cursor.moveToNext()) {
                int column = cursor.getColumnIndex("value");
                // getColumnIndex gives −1 when the column is absent, which leaves oaid as it was.
                if (column >= 0) {
                    oaid = cursor.getString(column);
                }
            }
        } catch (Exception e) {
            // No provider or no permission: the ID stays as it was.
        }
    }

    @SuppressLint("PrivateApi")
    private static String systemProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            // Calls SystemProperties.get(key, "0") by reflection. An unset property gives "0", and
            // any reflection failure also gives "0", so supported becomes false in both cases.
            return (String) properties.getMethod("get", String.class, String.class).invoke(null, key, "0");
        } catch (Exception e) {
            return "0";
        }
    }
}
