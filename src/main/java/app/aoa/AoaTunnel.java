/*
 * Implements Tunnel on top of the shared AoaMux. open reuses the active mux with a reconnect or
 * opens a new one, then blocks until the relay reports a client id through the mux queue. write
 * encrypts a packet and sends it as type 0 frames on channel 0, while read decodes from the
 * captured queue and signals the host once when the first packet arrives. close ends the whole
 * mux, whereas reset only fails and forgets the current queue, leaving the mux for the next open
 * to reconnect.
 */
package app.aoa;

import android.content.Context;

import app.log.Log2;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public final class AoaTunnel implements Tunnel {
    /**
     * Process-wide numbering of open attempts, used in log lines.
     */
    public static final AtomicLong attemptCounter = new AtomicLong();
    
    public final Context context;
    public AoaMux mux;
    public AoaChannelInputStream queue;
    public boolean dataPathReady;
    public long attempt;
    public long connectedAtMillis;
    
    public AoaTunnel(Context context) {
        this.context = context.getApplicationContext();
    }
    
    @Override
    public void open() throws IOException {
        attempt = attemptCounter.incrementAndGet();
        long startedAt = System.currentTimeMillis();
        Log2.i(null, "AoaTunnel", "connect attempt=" + attempt + " begin thread="
                + Thread.currentThread().getName() + " " + AoaMux.describeState());
        try {
            // Holding the AoaMux class lock, the same one its static synchronized methods use,
            // makes checking for an active mux and then reconnecting or opening a single step.
            synchronized (AoaMux.class) {
                AoaMux current = AoaMux.getActive();
                if (current != null) {
                    current.reconnect();
                    mux = current;
                } else {
                    mux = AoaMux.open(context);
                }
            }
            // The queue is captured after connecting so this tunnel reads its own generation;
            // awaitClientId refuses it if another reconnect has already replaced it.
            queue = mux.queue;
            int clientId = mux.awaitClientId(queue);
            connectedAtMillis = System.currentTimeMillis();
            Log2.i(null, "AoaTunnel", "connect attempt=" + attempt
                    + " got relay clientId #" + Long.toString(clientId & 0xffffffffL)
                    + " elapsed=" + (connectedAtMillis - startedAt) + "ms "
                    + AoaMux.describeState());
            // Cleared so that the next positive read sends the type 5 frame.
            dataPathReady = false;
        } catch (IOException error) {
            Log2.e(error, "AoaTunnel", "connect attempt=" + attempt + " failed elapsed="
                    + (System.currentTimeMillis() - startedAt) + "ms "
                    + AoaMux.describeState());
            throw error;
        }
    }
    
    @Override
    public void write(byte[] packet, int length) throws IOException {
        if (mux == null) {
            throw new IOException("AOA mux not connected");
        }
        byte[] encrypted = TunnelFrameCodec.encrypt(packet, length);
        AoaMux current = mux;
        int remaining = encrypted.length;
        int offset = 0;
        int chunk;
        // Split into frames that fit the USB transfer buffer.
        for (; remaining > 0; remaining -= chunk) {
            // 16377 is MAX_FRAME minus the 7-byte header; 40000 encrypted bytes go out as frames
            // of 16377, 16377 and 7246, and an empty result sends nothing.
            chunk = Math.min(remaining, 16377);
            current.writeFrame(0, 0, encrypted, offset, chunk);
            offset += chunk;
        }
    }
    
    @Override
    public int read(byte[] outputBuffer) throws IOException {
        if (queue == null) {
            throw new IOException("AOA mux not connected");
        }
        int bytesRead = TunnelFrameCodec.readFrame(queue, outputBuffer);
        // Only the first positive read after a connect sends a type 5 frame on channel 0.
        if (bytesRead > 0 && !dataPathReady) {
            mux.writeFrame(0, 5, null, 0, 0);
            dataPathReady = true;
            Log2.i(null, "AoaTunnel", "AOA data path READY attempt=" + attempt
                    + " after=" + (System.currentTimeMillis() - connectedAtMillis)
                    + "ms first authenticated downlink packet");
        }
        return bytesRead;
    }
    
    @Override
    public void close() {
        Log2.i(null, "AoaTunnel", "close attempt=" + attempt + " " + AoaMux.describeState());
        if (mux != null) {
            // Closes the whole mux, which also sends CLOSE to the host.
            mux.close();
        }
        mux = null;
        queue = null;
        dataPathReady = false;
    }
    
    @Override
    public void reset() {
        Log2.i(null, "AoaTunnel", "closeForReconnect attempt=" + attempt + " "
                + AoaMux.describeState());
        // The mux stays open; only this tunnel's queue is failed, so a later open reconnects the
        // same mux.
        if (mux != null && queue != null) {
            queue.fail(null);
        }
        mux = null;
        queue = null;
        dataPathReady = false;
    }
}
