// Stand-in for the Alipay SDK's RPC call settings (obfuscated name "ab"; not served by any registry here): only the members this app calls.
package com.alipay.android.phone.mrpc.core;

/**
 * Settings of an RPC proxy: the gateway (service) address it calls.
 */
public class ab {
    public String gateway;

    /** Sets the gateway address. */
    public void a(String gatewayUrl) {
        this.gateway = gatewayUrl;
    }
}
