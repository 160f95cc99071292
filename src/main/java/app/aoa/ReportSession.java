/*
 * A process-wide singleton for the session state that the pump threads, the tunnel provider and
 * the screens share. The counters are atomics updated without locks, single values are volatile
 * fields that one thread writes and others read, and the hotspot forwarder slot is guarded by this
 * object's lock.
 */
package app.aoa;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import app.core.ContextHolder;
import app.payment.PaymentCallback;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The state of the current VPN session, one shared {@link #instance}: traffic counters the pumps
 * add to, reconnect count, the last failure (primary = message, secondary = stage), the connect
 * phase, and which hotspot forwarder may forward clients right now.
 */
public final class ReportSession {
    public static final int connectedPhase = 2;

    public static final ReportSession instance = new ReportSession();

    /** Bytes sent towards the computer (TUN to tunnel). */
    public final AtomicLong txBytes = new AtomicLong();
    /** Bytes received from the computer (tunnel to TUN). */
    public final AtomicLong rxBytes = new AtomicLong();
    /** Successful reconnects after the first connect of the session. */
    public final AtomicInteger reconnects = new AtomicInteger();
    /** Hotspot clients forwarded over a socket pair right now. */
    public final AtomicInteger secondaries = new AtomicInteger();
    /** Hotspot clients forwarded in this session, over AOA channels or socket pairs. */
    public final AtomicInteger handledConnections = new AtomicInteger();
    /**
     * Replaced as a whole on each recordFailure, so a single read returns a message and a stage
     * that were written together.
     */
    public volatile PaymentCallback failure = emptyFailure();
    public volatile long firstConnectedAt;
    public volatile int phase = 0;
    /** elapsedRealtime of the current connect, 0 while not connected. */
    public volatile long connectedSince;

    /**
     * forwarder and config are set and cleared together under this object's lock, so config is
     * non-null exactly while an owner exists.
     */
    private HotspotForwarder forwarder;
    private TunnelConfigHolder config;

    public static PaymentCallback emptyFailure() {
        return new PaymentCallback("", "", 8, false);
    }

    /** The last recorded failure pair; never null, fields never null. */
    public PaymentCallback lastFailure() {
        return failure;
    }

    /** Records a failure seen by a tunnel; a null message or stage is stored as "". */
    public void recordFailure(String message, String stage) {
        failure = new PaymentCallback(message == null ? "" : message, stage == null ? "" : stage, 8, false);
    }

    /** Time connected in the current connect, 0 while not connected. */
    public long connectedMs() {
        long since = connectedSince;
        // Reads the volatile only once, so a concurrent reset to 0 cannot slip in between the
        // check and the subtraction; for example, since 10 000 and now 25 000 give 15 000 ms.
        return since == 0L ? 0L : SystemClock.elapsedRealtime() - since;
    }

    /**
     * The phone's cellular signal level as "level/4" (the line the phone's own network uses in
     * RNDIS mode), or "-" when the phone reports none.
     */
    public String getSignalQuality() {
        Context context = ContextHolder.context;
        // Each lookup may return null (no context yet, no telephony service, no signal reading),
        // and any of these cases yields "-".
        TelephonyManager telephony = context == null ? null
                : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength strength = telephony == null ? null : telephony.getSignalStrength();
        return strength == null ? "-" : strength.getLevel() + "/4";
    }

    /** Forwarded hotspot clients: socket pairs plus AOA secondary channels. */
    public int secondaryCount() {
        int channels = 0;
        // Adds the active mux's secondary channel count, read under the mux's own lock, to the
        // socket-pair counter; with no active mux only the counter counts. For example, 2 socket
        // pairs and 3 channels give 5.
        AoaMux mux = AoaMux.getActive();
        if (mux != null) {
            synchronized (mux) {
                channels = mux.secondaries.size();
            }
        }
        return secondaries.get() + channels;
    }

    /**
     * Resets the counters at the end of a VPN session. The last failure is kept so the screens
     * and the feedback report can still show why the session ended.
     */
    public void clear() {
        txBytes.set(0L);
        rxBytes.set(0L);
        reconnects.set(0);
        handledConnections.set(0);
        firstConnectedAt = 0L;
        connectedSince = 0L;
        phase = 0;
    }

    /**
     * The forward target for {@code forwarder}'s clients: the first forwarder to ask becomes the
     * owner of the hotspot port until removeForwarder; any other one gets null.
     */
    public synchronized TunnelConfigHolder configFor(HotspotForwarder forwarder) {
        // When the same forwarder asks again, it gets the same holder, not a new one.
        if (this.forwarder == null) {
            this.forwarder = forwarder;
            this.config = new TunnelConfigHolder(forwarder);
        }
        return this.forwarder == forwarder ? config : null;
    }

    public synchronized void removeForwarder(HotspotForwarder forwarder) {
        // Only the owner can release the slot; a call from any other forwarder is ignored.
        if (this.forwarder == forwarder) {
            this.forwarder = null;
            this.config = null;
        }
    }
}
