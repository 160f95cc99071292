/*
 * Captures one immutable snapshot of a tunnel state change. Both timestamps are taken when the
 * event is constructed, not when the handler processes it.
 */
package app.aoa;

import android.os.SystemClock;

import app.payment.PaymentCallback;

/**
 * What a TunnelMessenger posts to TunnelHandler: the transport mode, when it happened (wall and
 * elapsed clock), the failure pair of the moment (primary = message, secondary = stage) and, for a
 * connect, the tunnel that is now live.
 */
public final class TunnelEvent {
    public final int mode;
    public final long wallTimeMillis;
    public final long elapsedTimeMillis;
    public final PaymentCallback status;
    public final Tunnel endpoint;

    public TunnelEvent(int mode, PaymentCallback status, Tunnel endpoint) {
        this.mode = mode;
        this.wallTimeMillis = System.currentTimeMillis();
        // Elapsed realtime counts from boot and ignores wall-clock changes, so intervals between
        // events stay correct even if the clock is adjusted.
        this.elapsedTimeMillis = SystemClock.elapsedRealtime();
        this.status = status;
        this.endpoint = endpoint;
    }
}
