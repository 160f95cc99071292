// Stand-in for the Alipay SDK's RPC proxy factory (obfuscated name "h"; not served by any registry here): only the members this app calls.
// No Alipay RPC gateway can be reached here: every remote call on a proxy fails with IllegalStateException.
package com.alipay.android.phone.mrpc.core;

import android.content.Context;

import java.lang.reflect.Proxy;

/**
 * Builds proxies for RPC service interfaces.
 */
public class h_2 {
    public final Context context;

    public h_2(Context context) {
        this.context = context;
    }

    /** Returns a proxy of the service interface whose remote calls fail (the gateway is unreachable). */
    public <T> T a(Class<T> service, ab settings) {
        final String gateway = settings == null ? null : settings.gateway;
        Object proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (self, method, args) -> {
            switch (method.getName()) {
                case "toString":
                    return service.getSimpleName() + "@" + gateway;
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                default:
                    throw new IllegalStateException("RPC gateway unreachable: " + gateway + " (" + method.getName() + ")");
            }
        });
        return service.cast(proxy);
    }
}
