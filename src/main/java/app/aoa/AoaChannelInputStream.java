/*
 * Blocking InputStream that a producer thread feeds through enqueue and a consumer drains with
 * readClientId and read. Each enqueued chunk is copied into a bounded queue of 2048 chunks.
 * current and offset track the partly consumed chunk, so read continues from whatever bytes remain
 * after the 4-byte id. Shutdown is signalled by closed, an optional stored error, and an empty
 * chunk that wakes a blocked reader.
 */
package app.aoa;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.log.Log2;

public final class AoaChannelInputStream extends InputStream {
    public final ArrayBlockingQueue<byte[]> chunks =
        new ArrayBlockingQueue<>(2048);
    public byte[] current;
    public int offset;
    public volatile boolean closed;
    public volatile IOException error;

    /**
     * Clearing first drops undelivered data and makes room for the empty wake-up chunk.
     */
    public void fail(IOException ex) { error = ex; closed = true;
        chunks.clear(); chunks.offer(new byte[0]); }

    public void enqueue(byte[] buffer, int length) {
        if (closed) return;
        byte[] copy = new byte[length];
        System.arraycopy(buffer, 0, copy, 0, length);
        try {
            // When the queue is full, the producer blocks for up to 10 s; on timeout the stream
            // fails with a SocketTimeoutException rather than dropping the chunk.
            if (!chunks.offer(copy, 10_000, TimeUnit.MILLISECONDS)) {
                Log2.warn(null, "AoaMux", "channel 0 consumer stalled 10000ms; resetting tunnel");
                error = new SocketTimeoutException(
                    "AOA channel 0 consumer stalled 10000ms");
                closed = true;
                chunks.offer(new byte[0]);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public int pendingCount() {
        // Counts chunks, not bytes: the queued chunks plus one if the current chunk still has
        // unread bytes.
        return chunks.size() + (current != null && offset < current.length ? 1 : 0);
    }

    public int readClientId() throws IOException {
        byte[] result = new byte[4]; int n = 0;
        long deadline=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(3_000);
        while(n<4){
            if(current==null||offset>=current.length){
                if(closed&&chunks.isEmpty()){
                    if(error!=null) throw error;
                    throw new EOFException("AOA gateway closed before relay clientId");
                }
                long wait=deadline-System.nanoTime();
                if(wait<=0) throw new SocketTimeoutException(
                    "Timed out waiting for relay clientId");
                // Waits only for the time left of the 3 s deadline; a null result means the
                // deadline expired.
                try{current=chunks.poll(wait,TimeUnit.NANOSECONDS);offset=0;}
                catch(InterruptedException ignored){Thread.currentThread().interrupt();
                throw new IOException("interrupted");}
                if(current==null) throw new SocketTimeoutException(
                    "Timed out waiting for relay clientId");
                // An empty chunk seen while closed is the shutdown marker; an empty chunk
                // otherwise just loops on to the next one.
                if(current.length==0&&closed){if(error!=null) throw error;
                throw new EOFException("AOA gateway closed before relay clientId");}
                continue;
            }
            // The id may span chunks: with chunks of 3 and 5 bytes, the first supplies 3 bytes and
            // the second 1, leaving 4 in current for read.
            int copied=Math.min(4-n,current.length-offset);
            System.arraycopy(current,offset,result,n,copied);
            offset+=copied; n+=copied;
        }
        // Big-endian: bytes 00 00 01 02 give 258.
        return ((result[0] & 0xff) << 24) | ((result[1] & 0xff) << 16)
            | ((result[2] & 0xff) << 8) | (result[3] & 0xff);
    }
    @Override public int read() throws IOException {
        byte[] one = new byte[1];
        int count = read(one, 0, 1);
        return count < 0 ? -1 : one[0] & 0xff;
    }
    @Override public int read(byte[] out, int outOffset, int length)
        throws IOException {
        // Unlike readClientId, this waits without a deadline.
        while (current == null || offset >= current.length) {
            if (closed && chunks.isEmpty()) {
                if (error != null) throw error;
                return -1;
            }
            try { current = chunks.take(); offset = 0; }
            catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            }
            if (current.length == 0 && closed) {
                if (error != null) throw error;
                return -1;
            }
        }
        // Returns at most the rest of one chunk, so callers may see short reads.
        int count = Math.min(length, current.length - offset);
        System.arraycopy(current, offset, out, outOffset, count);
        offset += count;
        return count;
    }
}
