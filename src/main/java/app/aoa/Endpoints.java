/*
 * Holds what one forwarder session needs: the TUN stream pair over one descriptor, a
 * RelayTunnelProvider built for the session's mode, and the futures of the two pump loops that run
 * on the shared daemon pool. The constructor loads the codec secret from the service before it
 * creates the provider.
 */
package app.aoa;

import com.zalreza.solbelia.net.MainService;

import messaging.TunnelMessenger;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One forwarder session between the VPN's TUN descriptor and the computer: the TUN streams, the
 * {@link RelayTunnelProvider} that keeps the tunnel open ({@link #callback}), and the two pump
 * loops MainService submits to {@link #pool} (aoa.EndpointLoop 0: TUN to tunnel, 1: tunnel to
 * TUN) and cancels on stop.
 */
public final class Endpoints {
    /**
     * Address of the empty UDP datagram UdpPinger sends after the loops are cancelled: it is
     * routed into the VPN, so the blocked TUN read returns and the uplink loop sees its interrupt.
     */
    public static byte[] gatewayAddress = {10, 0, 0, 1};

    /**
     * A cached pool of daemon threads named tunnel-pump, shared by all sessions; daemon threads do
     * not keep the process alive.
     */
    public static final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "tunnel-pump");
        thread.setDaemon(true);
        return thread;
    });

    public final MainService service;
    public final FileInputStream tunInput;
    public final FileOutputStream tunOutput;
    public final int mode;
    public final RelayTunnelProvider callback;
    /**
     * The constructor leaves both futures null; they hold the submitted loops so that a stop can
     * cancel them.
     */
    public Future<?> firstLoop;
    public Future<?> secondLoop;

    public Endpoints(MainService service, FileDescriptor tun, TunnelMessenger messenger, int mode) {
        this.service = service;
        this.mode = mode;
        // The streams share the descriptor MainService owns; closing it ends both.
        this.tunInput = new FileInputStream(tun);
        this.tunOutput = new FileOutputStream(tun);
        TunnelFrameCodec.loadSecret(service);
        this.callback = new RelayTunnelProvider(service, messenger, mode);
    }
}
