/*
 * All tunnel ownership is serialized through the provider's monitor: acquire, failTunnel,
 * refreshTunnel, sendRecord and close change tunnel, activeTunnel and the flags inside
 * synchronized(this), while the blocking open, read and write calls run outside it. The state
 * moves from idle to opening, which one thread owns, then to connected, and back to idle on
 * failTunnel. It ends for good on close or after a graceful-close record. Every change calls
 * notifyAll so that threads waiting in acquire check the state again.
 */
package app.aoa;

import android.os.SystemClock;

import aoa.AoaRuntime;

import app.log.Log2;
import app.mode.TunnelModeSelector;
import app.relay.RelayTunnel;
import app.usb.UsbPermissionHelper;

import com.zalreza.solbelia.net.MainService;

import messaging.TunnelMessenger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Keeps one tunnel to the computer open for a forwarder session: the pump threads ask for the
 * current tunnel, the first to ask opens it (TunnelFactory.createTunnel for the session's mode),
 * a failed read, write or health check drops it, and the next ask reopens it after a short,
 * growing wait. Each attempt, connect and loss is posted through the TunnelMessenger. After
 * {@link #MAX_FAILED_ATTEMPTS} failed opens in a row the VPN is stopped with the last failure.
 * Also holds the Wi-Fi route monitor (Wi-Fi client mode) and the USB permission receiver (USB
 * modes) for the session.
 */
public final class RelayTunnelProvider {
    /**
     * The wait before the next attempt after n consecutive failures is entry min(n, 5) - 1, so
     * from the fifth failure on it stays at 5 s.
     */
    private static final long[] RETRY_DELAYS_MS = {500L, 1_000L, 2_000L, 3_000L, 5_000L};
    static final int MAX_FAILED_ATTEMPTS = 8;
    /** Uplink sent this long ago without any downlink since marks the tunnel half-dead. */
    static final long HEALTH_WINDOW_MS = 30_000L;

    public final MainService service;
    public final TunnelMessenger messenger;
    public final int mode;
    /** The connected tunnel; null while none is connected. Guarded by this. */
    public Tunnel tunnel;
    /** The tunnel being opened or in use; failTunnel only acts on this one. Guarded by this. */
    public Tunnel activeTunnel;
    public boolean connected;
    public boolean closed;
    public WifiGatewayMonitor monitor;
    private UsbPermissionHelper permissionReceiver;

    /**
     * Keeps a data packet and a control record from being written at the same moment; it is
     * separate from this so that a slow write never blocks acquire or failTunnel.
     */
    private final Object writeLock = new Object();
    /**
     * opening means one thread owns the current attempt. retryNow is set by refreshTunnel and
     * cleared before each attempt. gaveUp means the VPN stop was requested, after which acquire
     * callers block until close.
     */
    private boolean opening;
    private boolean retryNow;
    private boolean gaveUp;
    /** A graceful-close record went out: the session is ending, a lost tunnel is not reopened. */
    private boolean closing;
    /**
     * everConnected keeps the first connect from counting as a reconnect, and failures counts
     * consecutive failed opens. unansweredSince is the nowMillis of the first send after the
     * latest downlink packet, or 0.
     */
    private boolean everConnected;
    private int failures;
    private long lastDownlinkAt;
    private long unansweredSince;

    /**
     * Replaces the last failure with an empty one at session start, then sets up the helper for
     * the mode: kind 4 starts the Wi-Fi monitor, kinds 1 and 2 register the USB permission
     * receiver, and other kinds get neither.
     */
    public RelayTunnelProvider(MainService service, TunnelMessenger messenger, int mode) {
        this.service = service;
        this.messenger = messenger;
        this.mode = mode;
        ReportSession.instance.failure = ReportSession.emptyFailure();
        int kind = TunnelModeSelector.select(mode);
        if (kind == 4) {
            try {
                monitor = new WifiGatewayMonitor(service, new RelayTunnel(18, this));
                monitor.start();
            } catch (RuntimeException e) {
                Log2.warn(e, "RelayTunnelProvider", "Wi-Fi route monitor unavailable");
                monitor = null;
            }
        } else if (kind == 1 || kind == 2) {
            permissionReceiver = UsbPermissionHelper.register(service, this);
        }
    }

    /**
     * Gateway G on interface wlan0 with fingerprint F gives "G via wlan0 [F]".
     */
    public static String describe(GatewayCandidate candidate) {
        if (candidate == null) {
            return "none";
        }
        return candidate.gateway.getHostAddress() + " via " + candidate.interfaceName
                + " [" + candidate.addresses + "]";
    }

    /**
     * Returns the connected tunnel, opening one if none is; blocks while another thread opens.
     * Throws InterruptedIOException once the provider is closed.
     */
    public Tunnel acquire() throws IOException {
        while (true) {
            Tunnel candidate;
            synchronized (this) {
                // Waits while another thread opens, or after giving up, unless a connected tunnel
                // is ready or the provider is ending; waitLocked(0) waits until a notifyAll.
                while (!closed && !closing && (opening || gaveUp) && !(connected && tunnel != null)) {
                    waitLocked(0L);
                }
                if (closed || closing) {
                    throw new InterruptedIOException("tunnel provider closed");
                }
                if (connected && tunnel != null) {
                    return tunnel;
                }
                // This thread now owns the attempt; opening stays true through the retry wait, so
                // other callers keep waiting above.
                opening = true;
                if (failures > 0) {
                    long deadline = nowMillis()
                            + RETRY_DELAYS_MS[Math.min(failures, RETRY_DELAYS_MS.length) - 1];
                    long remaining;
                    while (!closed && !retryNow && (remaining = deadline - nowMillis()) > 0L) {
                        waitLocked(remaining);
                    }
                }
                // Cleared whether or not it ended the wait, so one refresh skips at most one
                // delay.
                retryNow = false;
                if (closed) {
                    // Clears opening and notifies before throwing; without this, waiting callers
                    // would block forever.
                    opening = false;
                    notifyAll();
                    throw new InterruptedIOException("tunnel provider closed");
                }
                // The tunnel is created under the lock but opened outside it, so failTunnel or
                // close can reach it through activeTunnel and abort a slow open.
                candidate = TunnelFactory.createTunnel(mode, service, service);
                if (candidate instanceof WifiGatewayTunnel) {
                    ((WifiGatewayTunnel) candidate).monitor = monitor;
                }
                activeTunnel = candidate;
            }
            messenger.attempt(mode, ReportSession.instance.lastFailure());
            IOException failure = null;
            try {
                candidate.open();
            } catch (IOException e) {
                failure = e;
            } catch (RuntimeException e) {
                failure = new IOException(String.valueOf(e), e);
            }
            synchronized (this) {
                opening = false;
                notifyAll();
                // The attempt counts only if open succeeded, the provider is not closed, and
                // neither failTunnel nor close has replaced activeTunnel in the meantime.
                if (failure == null && !closed && activeTunnel == candidate) {
                    tunnel = candidate;
                    connected = true;
                    failures = 0;
                    lastDownlinkAt = nowMillis();
                    unansweredSince = 0L;
                    ReportSession session = ReportSession.instance;
                    if (everConnected) {
                        session.reconnects.incrementAndGet();
                    }
                    everConnected = true;
                    session.connectedSince = SystemClock.elapsedRealtime();
                    Log2.info(null, "RelayTunnelProvider", "tunnel connected mode=" + mode);
                    messenger.connected(mode, session.lastFailure(), candidate);
                    return candidate;
                }
                if (activeTunnel == candidate) {
                    activeTunnel = null;
                }
                candidate.reset();
                if (closed) {
                    throw new InterruptedIOException("tunnel provider closed");
                }
                if (failure == null) {
                    // failTunnel already recorded why this attempt was cancelled.
                    continue;
                }
                record(failure, "connect");
                failures++;
                Log2.warn(failure, "RelayTunnelProvider", "connect attempt " + failures + " failed");
                // gaveUp makes this happen only once per provider: the eighth consecutive failure
                // stops the VPN, and this and later callers then wait at the top until close.
                if (failures >= MAX_FAILED_ATTEMPTS && !gaveUp) {
                    gaveUp = true;
                    String cause = "relay_" + TunnelFactory.classifyError(
                            (String) ReportSession.instance.lastFailure().primary);
                    Log2.error(null, "RelayTunnelProvider", "giving up after " + failures
                            + " attempts; stopping VPN (" + cause + ")");
                    MainService.sendCloseIntent(service, "unexpected", cause);
                }
            }
        }
    }

    /**
     * Drops {@code failed} if it is still the active tunnel: records why, resets it (which also
     * aborts a pending open or read) and reports the loss when it was connected.
     */
    public synchronized void failTunnel(Tunnel failed, IOException error) {
        // Stale reports are ignored: a tunnel that was already replaced, or any report once the
        // session is closed or closing, changes nothing. So two pumps failing the same tunnel
        // record only one loss.
        if (failed == null || failed != activeTunnel || closed || closing) {
            return;
        }
        // A tunnel that is still opening fails at stage connect and sends no disconnected message;
        // a connected tunnel fails at stage tunnel.
        boolean wasConnected = connected && tunnel == failed;
        activeTunnel = null;
        tunnel = null;
        connected = false;
        record(error, wasConnected ? "tunnel" : "connect");
        failed.reset();
        if (wasConnected) {
            ReportSession.instance.connectedSince = 0L;
            Log2.warn(error, "RelayTunnelProvider", "tunnel lost mode=" + mode);
            messenger.disconnected(mode, ReportSession.instance.lastFailure());
        }
        notifyAll();
    }

    /** Skips the wait before the next attempt, e.g. when a usable Wi-Fi gateway appeared. */
    public synchronized void refreshTunnel() {
        retryNow = true;
        notifyAll();
    }

    /** Sends one packet from the TUN; a failed write drops the tunnel (the packet is lost). */
    public void send(byte[] packet, int length) throws IOException {
        Tunnel current = acquire();
        try {
            synchronized (writeLock) {
                current.write(packet, length);
            }
        } catch (IOException e) {
            failTunnel(current, e);
            return;
        }
        ReportSession.instance.txBytes.addAndGet(length);
        IOException halfDead = null;
        synchronized (this) {
            long now = nowMillis();
            // The first send after a downlink packet starts the clock, and each later send is
            // compared with it. For example, a first unanswered send at 0 ms and a send at 31 000
            // ms with no read in between exceed 30 000 ms and drop the tunnel. Sending alone never
            // resets the clock.
            if (unansweredSince == 0L) {
                unansweredSince = now;
            } else if (now - unansweredSince > HEALTH_WINDOW_MS) {
                halfDead = new IOException("half-dead tunnel: no downlink for "
                        + (now - lastDownlinkAt) + "ms while sending");
            }
        }
        if (halfDead != null) {
            failTunnel(current, halfDead);
        }
    }

    /** Reads the next IPv4 packet for the TUN, reconnecting as needed; records are skipped. */
    public int receive(byte[] packet) throws IOException {
        while (true) {
            Tunnel current = acquire();
            try {
                int length = current.read(packet);
                // A zero or negative length becomes an EOF, so it takes the same failure path as a
                // read error.
                if (length <= 0) {
                    throw new EOFException("tunnel closed by peer");
                }
                synchronized (this) {
                    // Any downlink packet, records included, resets the health clock.
                    lastDownlinkAt = nowMillis();
                    unansweredSince = 0L;
                }
                ReportSession.instance.rxBytes.addAndGet(length);
                // Only packets whose version nibble is 4 reach the TUN; anything else, such as a
                // control record starting with 0x00, is counted in rxBytes and skipped.
                if ((packet[0] & 0xf0) == 0x40) {
                    return length;
                }
            } catch (IOException e) {
                failTunnel(current, e);
            }
        }
    }

    /**
     * Writes a control record through {@code expected} if it is still the connected tunnel.
     * Returns false when it is not.
     */
    public boolean sendRecord(Tunnel expected, byte[] record) throws IOException {
        synchronized (this) {
            // The tunnel is compared by identity, so a tunnel reopened since the record was
            // prepared does not receive it.
            if (!connected || tunnel != expected || expected == null) {
                return false;
            }
            // Set before the write: the peer may end the stream as soon as it reads the record.
            if (AoaRuntime.isRecord(record, record.length) && record[AoaRuntime.closeHeader.length] == 0) {
                closing = true;
                notifyAll();
            }
        }
        synchronized (writeLock) {
            expected.write(record, record.length);
        }
        return true;
    }

    /** Ends the session: no more attempts, the tunnel is closed (the peer is told where it can). */
    public void close() {
        Tunnel current;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            // Prefers activeTunnel so that an open still in progress is aborted; after a connect,
            // both fields name the same tunnel.
            current = activeTunnel != null ? activeTunnel : tunnel;
            activeTunnel = null;
            tunnel = null;
            connected = false;
            notifyAll();
        }
        if (current != null) {
            // Closed outside the lock, so a blocking close cannot stall threads waiting on this
            // monitor.
            current.close();
        }
        if (monitor != null) {
            monitor.stop();
        }
        if (permissionReceiver != null) {
            permissionReceiver.unregister(service);
        }
    }

    /**
     * Chooses the most specific stage available: the exception's own stage, "healthcheck" for the
     * half-dead message built in send, or else the caller's default.
     */
    private void record(IOException error, String defaultStage) {
        String stage = defaultStage;
        if (error instanceof GatewayException) {
            stage = ((GatewayException) error).stage;
        } else if (error instanceof RelayHandshakeException) {
            stage = ((RelayHandshakeException) error).stage;
        } else if (error.getMessage() != null && error.getMessage().startsWith("half-dead")) {
            stage = "healthcheck";
        }
        ReportSession.instance.recordFailure(TunnelFactory.describeException(error), stage);
    }

    /** Monotonic time in milliseconds for the retry waits and the health window. */
    private static long nowMillis() {
        // Based on nanoTime, so changes to the wall clock never shorten or stretch the retry waits
        // or the health window.
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * Must be called while holding this lock. An interrupt restores the thread's interrupt flag
     * and becomes an InterruptedIOException, which the pump loops treat as a stop.
     */
    private void waitLocked(long millis) throws InterruptedIOException {
        try {
            wait(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for the tunnel");
        }
    }
}
