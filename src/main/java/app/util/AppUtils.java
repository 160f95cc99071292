/*
 * Groups unrelated static helpers: OAID lookup with a change observer, a fixed-length key built
 * from the package name, and JSON conversion in both directions through JsonConverter and
 * JsonBridge. It also covers DESede encryption in CBC mode with PKCS5 padding, and one-time
 * loading of a vendor config. encrypt and decrypt return null on any exception instead of
 * throwing.
 */
package app.util;

import observer.OaidObserver;

import crypto.CipherUtil;

import android.content.Context;
import android.net.Uri;

import app.util2.CommonUtils;
import app.util2.SdkUtils;

import app.core.ContextHolder;
import oaid.OaidProvider;
import json.JsonBridge;
import json.JsonConverter;
import support.logging.LogWriter;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AppUtils {

    /**
     * Either field being set means loading already ran; initialized also covers SdkUtils returning
     * null, so a null config is not fetched again.
     */
    public static volatile boolean initialized;
    public static volatile VendorConfig cachedInstance;

    public static String getOaid(Context context) {
        OaidProvider.getInstance(context);
        // Returns null when unsupported and the cached id when present. Otherwise it queries once
        // and returns whatever that left in OaidProvider.oaid, which may still be null.
        if (!OaidProvider.supported) {
            return null;
        }
        String oaid = OaidProvider.oaid;
        if (oaid != null) {
            return oaid;
        }
        OaidProvider.queryId(0);
        // 首次查询后注册 OAID 变更监听
        if (OaidProvider.observer == null) {
            Context appContext = OaidProvider.context;
            OaidProvider provider = OaidProvider.instance;
            // The observer is filled in before it is stored and registered, so it already holds
            // the provider and id type when the first change arrives.
            OaidObserver observer = new OaidObserver(1, null);
            observer.provider = provider;
            observer.idType = 0;
            OaidProvider.observer = observer;
            appContext.getContentResolver()
                    .registerContentObserver(Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID"), true,
                    OaidProvider.observer);
        }
        return OaidProvider.oaid;
    }

    public static String getPackageKey() {
        String packageName;
        try {
            packageName = ContextHolder.context.getApplicationContext().getPackageName();
        } catch (Throwable e) {
            LogWriter.formatStackTrace(e);
            packageName = "";
        }
        // The result is always exactly 24 characters: a 13-character name gets 11 zeros appended,
        // and a 30-character name is cut to its first 24.
        return (packageName + "0000000000000000000000000000").substring(0, 24);
    }

    /**
     * Normalizes first. Types that CommonUtils.isSimpleType accepts become a quoted JSON string of
     * their toString, so the number 5 yields "5" with quotes. Collections become JSON arrays and
     * maps JSON objects, and anything else throws IllegalArgumentException.
     */
    public static String toJsonString(Object obj) {
        if (obj == null) return null;
        obj = JsonConverter.normalize(obj);
        if (CommonUtils.isSimpleType(obj.getClass())) return org.json.JSONObject.quote(obj.toString());
        if (Collection.class.isAssignableFrom(obj.getClass())) return new org.json.JSONArray((List<?>) obj).toString();
        if (Map.class.isAssignableFrom(obj.getClass())) return new org.json.JSONObject((Map<?, ?>) obj).toString();
        throw new IllegalArgumentException("Unsupported Class : " + obj.getClass());
    }

    /**
     * Null or empty input gives null. Trimmed text wrapped in brackets or braces is parsed into an
     * org.json tree first, so malformed text of that shape throws JSONException; any other text
     * goes to JsonBridge as the trimmed string.
     */
    public static final Object fromJson(String json, Type t) throws org.json.JSONException {
        if (json != null && json.length() != 0) {
            String trimmed = json.trim();
            Object parsed;
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                parsed = new org.json.JSONArray(trimmed);
            } else {
                if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
                    return JsonBridge.fromJson(trimmed, t);
                }
                parsed = new org.json.JSONObject(trimmed);
            }
            return JsonBridge.fromJson(parsed, t);
        }
        return null;
    }

    /**
     * The IV comes from CipherUtil.ivBytes for this cipher and vi. Any exception, including a key
     * the cipher rejects, is swallowed and gives null, so callers must check for it.
     */
    public static byte[] encrypt(byte[] data, String pass, String vi) {
        try {
            SecretKeySpec spec = new SecretKeySpec(pass.getBytes(), "DESede");
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(CipherUtil.ivBytes(cipher, vi)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Mirrors encrypt with the same key and IV derivation; a wrong key, IV or bad padding all give
     * null.
     */
    public static byte[] decrypt(byte[] encryptedData, String pass, String vi) {
        try {
            SecretKeySpec spec = new SecretKeySpec(pass.getBytes(), "DESede");
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(CipherUtil.ivBytes(cipher, vi)));
            return cipher.doFinal(encryptedData);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once loading is done, and
     * the second check stops two threads from both calling SdkUtils. Both fields are volatile, so
     * other threads see the writes.
     */
    public static void ensureInitialized() {
        if (cachedInstance != null || initialized) return;
        synchronized (AppUtils.class) {
            if (cachedInstance != null || initialized) return;
            cachedInstance = SdkUtils.getVendorConfig();
            initialized = true;
        }
    }
}
