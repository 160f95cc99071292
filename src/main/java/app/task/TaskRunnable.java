package app.task;

import com.zalreza.solbelia.activity.SplashActivity;
import com.zalreza.solbelia.base.BaseFragment;

import app.aoa.AoaMux;
import app.aoa.AoaSecondaryChannel;
import app.aoa.BufferedFileInputStream;
import app.log.Log2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * One Runnable for several small jobs, chosen by kind and checked against the target's type:
 * 1 SplashActivity splash timeout, 3 BaseFragment main-thread refresh, 4 AoaMux read loop,
 * 5 AoaSecondaryChannel pump.
 */
public final class TaskRunnable implements Runnable {
    /** Frame types of the AOA mux (see AoaMux). */
    private static final int TYPE_DATA = 0;
    private static final int TYPE_HELLO = 4;
    /** Largest payload that fits one mux frame (16384 minus the 7-byte header). */
    private static final int MAX_PAYLOAD = AoaMux.MAX_FRAME - 7;

    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 1 && target instanceof SplashActivity) {
            ((SplashActivity) target).navigateToMain();
        } else if (kind == 3 && target instanceof BaseFragment) {
            ((BaseFragment) target).onMainThreadRun();
        } else if (kind == 4 && target instanceof AoaMux) {
            readLoop((AoaMux) target);
        } else if (kind == 5 && target instanceof AoaSecondaryChannel) {
            pumpSecondary((AoaSecondaryChannel) target);
        } else {
            throw new IllegalStateException("TaskRunnable kind " + kind + " cannot run on "
                    + (target == null ? "null" : target.getClass().getName()));
        }
    }

    /**
     * Reads frames from the accessory until the mux closes. The host answers each HELLO by
     * echoing it (type 4, same nonce); only then is channel-0 data of that generation queued, so
     * data left from an earlier generation is dropped. Secondary DATA goes to its channel, CLOSE
     * closes the channel (or the whole mux on channel 0). An I/O error closes the mux with that
     * cause.
     */
    private static void readLoop(AoaMux mux) {
        BufferedFileInputStream in = mux.input;
        byte[] header = new byte[7];
        int[] fields = new int[3];
        byte[] payload = new byte[65535];
        try {
            while (!mux.closed) {
                AoaMux.readFrame(in, header, fields);
                int channel = fields[0];
                int type = fields[1];
                int length = fields[2];
                AoaMux.readFully(in, payload, 0, length);
                mux.frameCount++;
                if (channel == 0) {
                    if (type == TYPE_HELLO) {
                        byte[] nonce = mux.nonce;
                        if (nonce != null && Arrays.equals(nonce, Arrays.copyOf(payload, length))) {
                            mux.armed = true;
                            mux.lastEvent = "HELLO answered gen=" + mux.generation;
                        } else {
                            mux.lastEvent = "stale HELLO answer ignored gen=" + mux.generation;
                        }
                    } else if (type == TYPE_DATA) {
                        if (mux.armed) {
                            mux.channel0Bytes += length;
                            mux.queue.enqueue(payload, length);
                        }
                    } else if (type == AoaMux.TYPE_CLOSE) {
                        mux.lastEvent = "host closed channel 0 gen=" + mux.generation;
                        throw new EOFException("AOA host closed the session");
                    }
                } else if (type == TYPE_DATA) {
                    AoaSecondaryChannel secondary;
                    synchronized (mux) {
                        secondary = mux.secondaries.get(channel);
                    }
                    if (secondary != null) {
                        secondary.submit(payload, length);
                    }
                } else if (type == AoaMux.TYPE_CLOSE) {
                    mux.closeSecondary(channel);
                }
            }
        } catch (IOException error) {
            // A close by the user or a replacement already set closed; only a live mux records the
            // cause and shuts down.
            if (!mux.closed) {
                mux.closeCause = error;
                mux.lastReadError = String.valueOf(error);
                Log2.warn(error, "AoaMux", "read loop ended session=" + mux.sessionId
                        + " gen=" + mux.generation);
                mux.shutdown(false);
            }
        }
    }

    /**
     * Carries one hotspot client's stream over its secondary channel: a helper thread sends what
     * the socket delivers as DATA frames, and this thread writes the chunks the read loop queued to
     * the socket. The empty chunk that close() offers ends the writer. Either side ending closes
     * the channel (which also tells the host).
     */
    private static void pumpSecondary(final AoaSecondaryChannel channel) {
        final AoaMux mux = channel.mux;
        final int id = channel.channelId;
        Thread uplink = new Thread(() -> {
            byte[] buffer = new byte[MAX_PAYLOAD];
            try {
                InputStream in = channel.socket.getInputStream();
                int read;
                while (!channel.closed && (read = in.read(buffer)) >= 0) {
                    if (read > 0) {
                        mux.writeFrame(id, TYPE_DATA, buffer, 0, read);
                    }
                }
            } catch (IOException ignored) {
                // The channel closes below either way.
            }
            if (!channel.closed) {
                mux.closeSecondary(id);
            }
        }, "aoa-sec-up-" + id);
        uplink.setDaemon(true);
        uplink.start();
        try {
            OutputStream out = channel.socket.getOutputStream();
            while (true) {
                byte[] chunk = channel.queue.take();
                if (chunk.length == 0) {
                    if (channel.closed) {
                        break;
                    }
                    continue;
                }
                out.write(chunk);
                out.flush();
            }
        } catch (IOException error) {
            if (!channel.closed) {
                mux.closeSecondary(id);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
