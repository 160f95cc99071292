/*
 * Wraps a TunnelHandler with a fixed session id. Each method builds a TunnelEvent and sends it as
 * a Message with the event kind in what, the session id in arg1 and 0 in arg2. Sending only queues
 * the message; the handler processes it later on its own looper.
 */
package messaging;

import app.aoa.Tunnel;
import app.aoa.TunnelEvent;
import app.payment.PaymentCallback;
import app.web.TunnelHandler;

/**
 * Posts a forwarder's tunnel events to MainService's TunnelHandler, tagged with the session id the
 * forwarder was built for, so the handler drops events of a session that has since been stopped.
 * Message what: 0 connected, 1 disconnected, 2 connect attempt; obj is a TunnelEvent.
 */
public final class TunnelMessenger {
    public static final int CONNECTED = 0;
    public static final int DISCONNECTED = 1;
    public static final int ATTEMPT = 2;

    public final TunnelHandler handler;
    public final int sessionId;

    public TunnelMessenger(TunnelHandler handler, int sessionId) {
        this.handler = handler;
        this.sessionId = sessionId;
    }

    public void connected(int mode, PaymentCallback status, Tunnel tunnel) {
        post(CONNECTED, new TunnelEvent(mode, status, tunnel));
    }

    public void disconnected(int mode, PaymentCallback status) {
        // Disconnect and attempt events carry no tunnel, so their TunnelEvent holds null there.
        post(DISCONNECTED, new TunnelEvent(mode, status, null));
    }

    public void attempt(int mode, PaymentCallback status) {
        post(ATTEMPT, new TunnelEvent(mode, status, null));
    }

    private void post(int what, TunnelEvent event) {
        // obtainMessage takes a pooled Message. sendToTarget queues it on the handler's thread, so
        // calls from one thread arrive there in the order they were made.
        handler.obtainMessage(what, sessionId, 0, event).sendToTarget();
    }
}
