package app.relay;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ContextHolder;
import connect.CipherUtil;
import pay.PayOrder;
import support.logging.LogWriter;

/**
 * The Alipay cashier's dynamic configuration: a JSON object of settings that a fetched config
 * updates key by key. flush() stores unsaved changes under "alipay_cashier_dynamic_config".
 */
public final class AppConfig {
    private static AppConfig instance;

    public final JSONObject values = new JSONObject();
    public boolean dirty;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /** Copies every key of the fetched JSON object; unparsable data changes nothing. */
    public static void update(AppConfig config, PayOrder order, String data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        try {
            JSONObject fetched = new JSONObject(data);
            synchronized (config) {
                for (Iterator<String> keys = fetched.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    config.values.put(key, fetched.get(key));
                }
                config.dirty = true;
            }
        } catch (JSONException e) {
            LogWriter.formatStackTrace(e);
        }
    }

    public synchronized JSONObject toJson() {
        try {
            return new JSONObject(values.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public synchronized void flush() {
        Context context = ContextHolder.context;
        if (!dirty || context == null) {
            return;
        }
        CipherUtil.putString(null, context, "alipay_cashier_dynamic_config", values.toString());
        dirty = false;
    }
}
