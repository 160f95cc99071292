/*
 * Pumps packets between the VPN's TUN streams and the tunnel provider held in Endpoints, one
 * direction per instance, with one MTU-sized buffer reused for the whole run. Direction 0 reads
 * the TUN and hands each packet to RelayTunnelProvider.send; any other value reads from
 * RelayTunnelProvider.receive, which reconnects on its own, and writes to the TUN.
 */
package aoa;

import app.aoa.Endpoints;
import app.aoa.TunnelFrameCodec;
import app.log.Log2;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * One direction of a forwarder session. 0 reads packets from the TUN and sends each through the
 * tunnel; 1 reads packets from the tunnel and writes each to the TUN. Both run until cancelled,
 * the TUN closes or the tunnel provider is closed.
 */
public final class EndpointLoop implements Runnable {
    /** The TUN MTU: one read returns at most one packet of this size. */
    private static final int MTU = TunnelFrameCodec.MAX_PACKET;

    public final Endpoints endpoints;
    public final int direction;

    public EndpointLoop(Endpoints endpoints, int direction) {
        this.endpoints = endpoints;
        this.direction = direction;
    }

    @Override
    public void run() {
        byte[] packet = new byte[MTU];
        try {
            if (direction == 0) {
                while (!Thread.currentThread().isInterrupted()) {
                    int length = endpoints.tunInput.read(packet);
                    // A negative read means the TUN stream has reached its end, so the loop stops
                    // quietly without logging.
                    if (length < 0) {
                        break;
                    }
                    // The wake-up datagram of a stop arrives after the interrupt and is not sent.
                    if (length == 0 || Thread.currentThread().isInterrupted()) {
                        continue;
                    }
                    endpoints.callback.send(packet, length);
                }
            } else {
                while (!Thread.currentThread().isInterrupted()) {
                    // receive only returns IPv4 packets with a positive length, so every result is
                    // written to the TUN as it is.
                    int length = endpoints.callback.receive(packet);
                    endpoints.tunOutput.write(packet, 0, length);
                }
            }
        } catch (InterruptedIOException e) {
            // The session is stopping.
        } catch (IOException e) {
            // The TUN descriptor was closed or failed.
            Log2.info(null, "EndpointLoop", "loop " + direction + " ended: " + e);
        }
    }
}
