package app.outbox;

import app.aoa.RelayTunnelProvider;
import app.aoa.Tunnel;
import app.log.Log2;

import com.zalreza.solbelia.billing.AlipayPurchaser;

import java.io.IOException;

/**
 * Sends something left waiting, on the executor it is given to; kind picks what the three
 * fields hold.
 * <ul>
 * <li>Kind 4: restores a pending Alipay order: handler = the AlipayPurchaser, page = the order
 * number, activity = the product id. The order's status is polled again; running out of polls
 * reports nothing (the user did not just pay).</li>
 * <li>Kind 6: a control packet for the computer: handler = the session's RelayTunnelProvider,
 * page = the tunnel it was built for, activity = the packet. It goes out only if that tunnel is
 * still the connected one.</li>
 * <li>Other kinds: the pay page's certificate-error dialog state (handler = the SslErrorHandler,
 * page = the PayWebClient, activity = the pay activity), read by DialogActionListener2.</li>
 * </ul>
 */
public final class OutboxRunnable implements Runnable {
    public final Object handler;
    public final Object page;
    public final Object activity;
    public final int kind;

    public OutboxRunnable(Object handler, Object page, Object activity, int kind) {
        this.handler = handler;
        this.page = page;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                ((AlipayPurchaser) handler).pollUntilPaid((String) page, (String) activity,
                    AlipayPurchaser.POLL_ATTEMPTS, false);
                return;
            case 6:
                try {
                    if (((RelayTunnelProvider) handler).sendRecord((Tunnel) page, (byte[]) activity)) {
                        Log2.info(null, "OutboxRunnable", "control packet sent");
                    }
                } catch (IOException e) {
                    Log2.warn(e, "OutboxRunnable", "control packet failed");
                }
                return;
            default:
                // The dialog state is only read; there is nothing to run.
        }
    }
}
