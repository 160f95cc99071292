/*
 * Wraps the fetch of a dynamic configuration of a given kind; fetch always returns null, which
 * callers take to mean that no newer configuration came and the stored one stays.
 */
package request;

import android.content.Context;

import app.config.ConfigResult;
import pay.PayOrder;

/**
 * Fetch of the Alipay cashier's dynamic configuration (kind 1). The endpoint belongs to Alipay's
 * SDK and is not part of this app; the Alipay stand-in serves no configuration, so there is never
 * a result and ConfigUpdateTask keeps the stored one.
 */
public final class ConfigRequest {
    public final int kind;

    public ConfigRequest(int kind) {
        this.kind = kind;
    }

    /** Null means no newer configuration was obtained. */
    public ConfigResult fetch(PayOrder order, Context context, String extra) {
        return null;
    }
}
