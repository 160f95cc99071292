/*
 * Multiplexes one USB accessory connection into framed channels. A single process-wide session is
 * opened from the first attached accessory, sends a HELLO nonce on channel 0 and starts a daemon
 * reader thread. Every outgoing frame is a 7-byte header (0xF5 0xA5 marker, little-endian 16-bit
 * channel, type byte, little-endian 16-bit payload length) followed by the payload. readFrame
 * parses the same layout and scans forward to the marker when the bytes are out of step. The
 * tunnel writes on channel 0 and reads from queue, which reconnect replaces along with a fresh
 * HELLO and generation, while secondary channels numbered 1 to 65535 each wrap a socket.
 */
package app.aoa;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import app.log.Log2;
import app.task.TaskRunnable;
import app.usb.UsbPermissionHelper;
import app.util.HashUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;

public final class AoaMux {
    /**
     * Reported as the timeout in the awaitClientId log line.
     */
    private static final int CLIENT_ID_WAIT_MS = 3000;
    /**
     * Size of txBuffer, so the largest payload is 16384 - 7 = 16377 bytes, the chunk size
     * AoaTunnel.write uses.
     */
    public static final int MAX_FRAME = 16384;
    public static final int TYPE_CLOSE = 2;
    private static final int TYPE_OPEN = 1;
    
    /**
     * Both counters are only changed under the AoaMux class lock, by nextHello and by the
     * constructor.
     */
    public static int nonceCounter;
    public static int sessionCounter;
    /**
     * Assigned by open only after start has succeeded, and cleared by shutdown of that same
     * object.
     */
    public static AoaMux instance;
    /**
     * Summary taken at shutdown so describeState still has something to report once instance is
     * null.
     */
    public static volatile String lastClosedState = "none";
    
    public final BufferedFileInputStream input;
    public final FileOutputStream output;
    public final ParcelFileDescriptor descriptor;
    /**
     * Shared staging buffer for outgoing frames, only filled while the output lock is held.
     */
    public final byte[] txBuffer = new byte[MAX_FRAME];
    public final int sessionId;
    /**
     * Replaced on each reconnect; awaitClientId compares against it by identity to refuse callers
     * holding an older queue.
     */
    public volatile AoaChannelInputStream queue = new AoaChannelInputStream();
    /**
     * Every access in this class is made while holding this mux's monitor.
     */
    public final HashMap<Integer, AoaSecondaryChannel> secondaries = new HashMap<>();
    /**
     * Next id to try for a secondary channel, kept within 1 to 65535 so channel 0 stays the
     * primary.
     */
    public int nextChannelId = 1;
    public byte[] nonce;
    public Thread readThread;
    public volatile boolean closed;
    public volatile boolean armed;
    public volatile IOException closeCause;
    /**
     * Incremented with each HELLO, in start and reconnect, so log lines from different attempts
     * can be told apart.
     */
    public volatile int generation;
    public volatile int stateCode;
    public volatile long frameCount;
    public volatile long channel0Bytes;
    public volatile String lastEvent = "created";
    public volatile String lastReadError = "none";
    public volatile long helloTimeMillis;
    
    /**
     * The session id comes from the class-locked counter; input and output wrap the same file
     * descriptor, which shutdown closes along with the descriptor.
     */
    public AoaMux(ParcelFileDescriptor descriptor) {
        int id;
        synchronized (AoaMux.class) {
            id = ++sessionCounter;
        }
        this.sessionId = id;
        this.descriptor = descriptor;
        this.input = new BufferedFileInputStream(new FileInputStream(descriptor.getFileDescriptor()));
        this.output = new FileOutputStream(descriptor.getFileDescriptor());
    }
    
    /**
     * Returns null both when there is no session and when the current one has been closed.
     */
    public static synchronized AoaMux getActive() {
        boolean active = instance != null && !instance.closed;
        return active ? instance : null;
    }
    
    public static synchronized String describeState() {
        if (instance == null) {
            return "aoa_mux=none lastClosed={" + lastClosedState + "}";
        }
        return instance.describe();
    }
    
    // Four-byte HELLO nonce built from a counter and the low bits of the clock.
    public static synchronized byte[] nextHello() {
        nonceCounter++;
        int value = nonceCounter;
        long timeNanos = System.nanoTime();
        // Counter bytes come first, low byte first, then the two low bytes of the clock; for
        // example counter 258 starts the nonce with 0x02, 0x01.
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) timeNanos, (byte) (timeNanos >> 8)};
    }
    
    public static String nonceHex(byte[] nonce) {
        if (nonce == null) {
            return "none";
        } else {
            return toHex(nonce, nonce.length);
        }
    }
    
    /**
     * Writes the first length bytes as lowercase two-digit hex, so {0x0A, 0xFF} with length 2
     * gives "0aff"; null or a non-positive length yields "empty", and length must not exceed
     * value.length.
     */
    public static String toHex(byte[] value, int length) {
        if (value == null || length <= 0) {
            return "empty";
        }
        StringBuilder out = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            out.append(String.format(Locale.US, "%02x", value[i] & 0xff));
        }
        return out.toString();
    }
    
    public static synchronized AoaMux open(Context context) throws IOException {
        // An existing session is torn down without sending a CLOSE frame to the host before the
        // new one is opened.
        if (instance != null) {
            Log2.d(null, "AoaMux", "replacing AOA mux session=" + instance.sessionId
                    + " state=" + instance.describe());
            instance.shutdown(false);
            instance = null;
        }
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usb == null) {
            throw new IOException("USB service unavailable");
        }
        UsbAccessory[] accessories = usb.getAccessoryList();
        if (accessories == null || accessories.length == 0) {
            throw new IOException("No USB accessory attached");
        }
        // Only the first listed accessory is used.
        UsbAccessory target = accessories[0];
        // Without permission, a request is broadcast to this package only and the call fails with
        // "permission pending"; the caller has to call open again once permission is granted.
        if (!usb.hasPermission(target)) {
            if (target != null && !usb.hasPermission(target)) {
                PendingIntent permissionIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        new Intent(UsbPermissionHelper.ACTION)
                                .setPackage(context.getPackageName()),
                        PendingIntent.FLAG_MUTABLE);
                usb.requestPermission(target, permissionIntent);
            }
            throw new IOException("USB accessory permission pending");
        }
        ParcelFileDescriptor descriptor = usb.openAccessory(target);
        if (descriptor == null) {
            throw new IOException("openAccessory returned null");
        }
        // If start fails it shuts the new mux down and rethrows, so instance is never set to a
        // half-started session.
        AoaMux mux = new AoaMux(descriptor);
        mux.start();
        Log2.i(null, "AoaMux", "AOA mux opened session=" + mux.sessionId + ": "
                + target.getManufacturer() + "/" + target.getModel());
        instance = mux;
        return mux;
    }
    
    /**
     * Nonce, generation and HELLO time are set before the reader starts and before HELLO goes out
     * as type 4 on channel 0, so describe already shows the new generation if the write fails.
     */
    public void start() throws IOException {
        nonce = nextHello();
        generation++;
        armed = false;
        helloTimeMillis = System.currentTimeMillis();
        lastEvent = "initial HELLO sent gen=" + generation;
        readThread = new Thread(new TaskRunnable(4, this), "aoa-mux-read");
        readThread.setDaemon(true);
        readThread.start();
        // A HELLO that cannot be sent ends the session, closing the descriptor the reader waits on.
        try {
            writeFrame(0, 4, nonce, 0, nonce.length);
        } catch (IOException error) {
            shutdown(false);
            throw error;
        }
        Log2.i(null, "AoaMux", "initial HELLO sent session=" + sessionId + " gen="
                + generation + " nonce=" + nonceHex(nonce));
    }
    
    // Decodes channel, type and payload length from a 5-byte header body.
    public static void parseHeader(byte[] header, int offset, int[] outHeader) {
        // Fills outHeader with channel, type and length; the 16-bit fields are little-endian, so
        // bytes 0x01 0x02 give 513.
        outHeader[0] = ((header[offset] & 0xff) | ((header[(offset + 1)] & 0xff) << 8));
        outHeader[1] = (header[(offset + 2)] & 0xff);
        outHeader[2] = ((header[(offset + 3)] & 0xff) | ((header[(offset + 4)] & 0xff) << 8));
    }
    
    // Reads a 7-byte frame header, resynchronising on the 0xF5 0xA5 marker if needed.
    public static void readFrame(BufferedFileInputStream reader, byte[] headerScratch, int[] outHeader) throws IOException {
        // Three cases: the marker at byte 0, the marker somewhere inside the 7 bytes, or no full
        // marker inside them, which falls back to scanning one byte at a time.
        readFully(reader, headerScratch, 0, 7);
        if ((headerScratch[0] & 0xff) == 0xf5 && (headerScratch[1] & 0xff) == 0xa5) {
            parseHeader(headerScratch, 2, outHeader);
            return;
        }

        // A marker at position i leaves 5 - i header bytes already read; for i = 3, bytes 5 and 6
        // are copied and 3 more are read. i stops at 5 so that the pair fits inside the 7 bytes.
        for (int i = 1; i < 6; i++) {
            if ((headerScratch[i] & 0xff) == 0xf5 && (headerScratch[(i + 1)] & 0xff) == 0xa5) {
                byte[] tail = new byte[5];
                int copied = 7 - (i + 2);
                System.arraycopy(headerScratch, i + 2, tail, 0, copied);
                readFully(reader, tail, copied, 5 - copied);
                parseHeader(tail, 0, outHeader);
                return;
            }
        }

        // Byte 6 alone may be the first byte of a marker, so the byte-by-byte scan starts from it
        // and stops right after the first 0xF5 0xA5 pair.
        int first = headerScratch[6] & 0xff;
        byte[] scratch = new byte[1];
        while (true) {
            readFully(reader, scratch, 0, 1);
            int second = scratch[0] & 0xff;
            if (first == 0xf5 && second == 0xa5) {
                break;
            }
            first = second;
        }
        byte[] tail = new byte[5];
        readFully(reader, tail, 0, 5);
        parseHeader(tail, 0, outHeader);
    }
    
    public static void readFully(BufferedFileInputStream reader, byte[] values, int offset, int length) throws IOException {
        int i = 0;
        while (i < length) {
            // read may return fewer bytes than requested, so the loop repeats; end of stream
            // throws "EOF", and bytes already read in this call are dropped.
            int read = reader.read(values, offset + i, length - i);
            if (read < 0) {
                throw new IOException("EOF");
            }
            i += read;
        }
    }
    
    public void writeFrame(int channel, int type, byte[] value, int offset, int length) throws IOException {
        // Once shutdown has set closed, every frame is refused; that is why shutdown sends its own
        // CLOSE frame before setting the flag.
        if (closed) {
            throw new IOException("AOA mux closed");
        }
        // The payload plus the 7-byte header must fit in txBuffer: 16377 bytes is accepted and
        // 16378 is refused.
        if (length < 0 || length + 7 > txBuffer.length) {
            throw new IOException("AOA frame exceeds USB transfer buffer: " + length);
        }
        // Locking on output keeps whole frames from interleaving and keeps writers from
        // overwriting each other's txBuffer; -11 and -91 are the signed byte forms of 0xF5 and
        // 0xA5.
        synchronized (output) {
            txBuffer[0] = -11;
            txBuffer[1] = -91;
            txBuffer[2] = (byte) (channel & 255);
            txBuffer[3] = (byte) ((channel >> 8) & 255);
            txBuffer[4] = (byte) type;
            txBuffer[5] = (byte) (length & 255);
            txBuffer[6] = (byte) ((length >> 8) & 255);
            // value may be null when length is 0, as the OPEN and CLOSE frames pass it.
            if (length > 0) {
                System.arraycopy(value, offset, txBuffer, 7, length);
            }
            output.write(txBuffer, 0, length + 7);
            output.flush();
        }
    }
    
    public int openSecondary(Socket socket) throws IOException {
        int id;
        AoaSecondaryChannel channel;
        synchronized (this) {
            int attempts = 0;
            int candidate;
            // Each candidate is taken first and the counter is then advanced, wrapping from 65535
            // to 1; after 65535 taken ids the search gives up instead of looping forever.
            do {
                candidate = nextChannelId;
                nextChannelId++;
                if (nextChannelId > 65535) {
                    nextChannelId = 1;
                }
                attempts++;
                if (attempts > 65535) {
                    throw new IOException("no free AOA secondary channel");
                }
            } while (secondaries.containsKey(candidate));
            id = candidate;
            channel = new AoaSecondaryChannel(this, id, socket);
            secondaries.put(id, channel);
        }
        // The reader thread for the channel is started outside the mux lock.
        channel.thread = new Thread(new TaskRunnable(5, channel), "aoa-sec-" + channel.channelId);
        channel.thread.setDaemon(true);
        channel.thread.start();
        // If the OPEN frame cannot be sent, the channel is unregistered and closed before the
        // error is rethrown, so no entry remains for an id the host was never told about.
        try {
            writeFrame(id, TYPE_OPEN, null, 0, 0);
        } catch (IOException error) {
            synchronized (this) {
                secondaries.remove(id);
            }
            channel.close();
            throw error;
        }
        return id;
    }
    
    /**
     * Closes locally only if the id is registered, but always sends a CLOSE frame for it; send
     * failures, including those from a closed mux, are ignored.
     */
    public void closeSecondary(int channel) {
        AoaSecondaryChannel secondary;
        synchronized (this) {
            secondary = secondaries.remove(channel);
        }
        if (secondary != null) {
            secondary.close();
        }
        try {
            writeFrame(channel, TYPE_CLOSE, null, 0, 0);
        } catch (IOException error) {
        }
    }
    
    public int awaitClientId(AoaChannelInputStream expectedQueue) throws IOException {
        // A queue replaced by a reconnect no longer matches, so a caller from an earlier
        // generation fails here.
        if (!HashUtils.isValidInput(expectedQueue) || expectedQueue != queue) {
            throw new IOException("Obsolete AOA gateway input");
        }
        long startedAt = System.currentTimeMillis();
        Log2.i(null, "AoaMux", "clientId wait begin session=" + sessionId + " gen=" + generation
                + " nonce=" + nonceHex(nonce) + " armed=" + armed + " queue="
                + expectedQueue.pendingCount() + " timeout=" + CLIENT_ID_WAIT_MS + "ms");
        try {
            // The id is logged as unsigned, so a value of -1 appears as 4294967295.
            int observed = expectedQueue.readClientId();
            lastEvent = "clientId received gen=" + generation;
            Log2.i(null, "AoaMux", "clientId received session=" + sessionId + " gen="
                    + generation + " id=" + Long.toString(observed & 0xffffffffL)
                    + " elapsed=" + (System.currentTimeMillis() - startedAt)
                    + "ms queue=" + expectedQueue.pendingCount());
            return observed;
        } catch (IOException error) {
            lastEvent = "clientId failed gen=" + generation;
            // Kept so that describe reports the last client-id failure.
            lastReadError = String.valueOf(error);
            Log2.e(error, "AoaMux", "clientId wait failed session=" + sessionId
                    + " gen=" + generation + " nonce=" + nonceHex(nonce)
                    + " elapsed=" + (System.currentTimeMillis() - startedAt)
                    + "ms armed=" + armed + " queue=" + expectedQueue.pendingCount()
                    + " muxClosed=" + closed
                    + " readAlive=" + (readThread != null && readThread.isAlive()));
            throw error;
        }
    }
    
    public synchronized void reconnect() throws IOException {
        AoaChannelInputStream stalePayload = queue;
        // The old queue is failed and replaced before the new HELLO, so a caller still holding it
        // is refused by the identity check in awaitClientId.
        stalePayload.fail(null);
        queue = new AoaChannelInputStream();
        // Secondary channels do not survive a reconnect; they are closed locally without CLOSE
        // frames.
        for (AoaSecondaryChannel secondary : secondaries.values()) {
            secondary.close();
        }
        secondaries.clear();
        nonce = nextHello();
        generation++;
        armed = false;
        helloTimeMillis = System.currentTimeMillis();
        lastEvent = "HELLO sent gen=" + generation;
        // Unlike start, a failed HELLO here propagates without shutting the mux down.
        writeFrame(0, 4, nonce, 0, nonce.length);
        Log2.i(null, "AoaMux", "channel 0 reconnect HELLO sent session=" + sessionId
                + " gen=" + generation + " nonce=" + nonceHex(nonce)
                + " previousQueue=" + stalePayload.pendingCount());
    }
    
    public synchronized void close() {
        shutdown(true);
    }
    
    public synchronized void shutdown(boolean sendClose) {
        // Makes shutdown idempotent, so close, open and a failed start can all call it.
        if (closed) {
            return;
        }
        Log2.i(null, "AoaMux", "closing AOA mux session=" + sessionId + " gen="
                + generation + " notifyHost=" + sendClose + " armed=" + armed
                + " frames=" + frameCount + " ch0Data=" + channel0Bytes
                + " queue=" + queue.pendingCount()
                + " thread=" + Thread.currentThread().getName());
        lastEvent = sendClose ? "closed by user/service" : "closed after replacement/I-O";
        // Captured before teardown so the counters reflect the moment of closing.
        lastClosedState = describe();
        if (sendClose) {
            // The CLOSE frame carries the nonce and must be written before closed is set; any
            // failure is ignored so teardown continues.
            try {
                writeFrame(0, TYPE_CLOSE, nonce, 0, nonce == null ? 0 : nonce.length);
            } catch (Exception e) {
            }
        }
        closed = true;
        // A user-requested close fails the queue with null, otherwise with closeCause.
        queue.fail(sendClose ? null : closeCause);
        for (AoaSecondaryChannel channel : secondaries.values()) {
            channel.close();
        }
        secondaries.clear();
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
            }
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
            }
        }
        // A mux that is no longer the active instance leaves instance untouched.
        if (instance == this) {
            instance = null;
        }
    }
    
    public synchronized String describe() {
        // helloAgeMs is -1 until a HELLO time has been recorded.
        long helloAgeMillis = helloTimeMillis == 0 ? -1 : (System.currentTimeMillis() - helloTimeMillis);
        return "aoa_mux session=" + sessionId + " gen=" + generation
                + " closed=" + closed + " armed=" + armed
                + " helloAgeMs=" + helloAgeMillis
                + " nonce=" + nonceHex(nonce)
                + " readAlive=" + (readThread != null && readThread.isAlive())
                + " frames=" + frameCount + " ch0Data=" + channel0Bytes
                + " queue=" + queue.pendingCount()
                + " secondaries=" + secondaries.size()
                + " lastEvent=" + lastEvent
                + " lastReadError=" + lastReadError;
    }
}
