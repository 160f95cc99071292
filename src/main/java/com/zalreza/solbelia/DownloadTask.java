/*
 * Runs one of two jobs picked by kind, and each constructor fills only its own fields and leaves
 * the rest null. Kind 0 commits a ledger JSON string to QUOTA_LEDGER_V1 and then runs the optional
 * SyncCallback, so whatever that callback does sees the saved state. Any other kind loops over
 * HTTP downloads from the fragment's server and adds the length of each read to a shared
 * AtomicLong. It stops when the stop flag is set or the fragment is no longer running, and the
 * caller measures speed from that counter.
 */
package com.zalreza.solbelia;

import android.content.Context;

import com.zalreza.solbelia.fragment.TestSpeedFragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Kind 0 saves the quota ledger on the entitlement executor and then hands on to the usage sync,
 * if any. Kind 1 is a speed-test download worker: it downloads from the speed server until
 * stopped, counting the bytes read.
 */
public final class DownloadTask implements Runnable {
    /** Bytes asked for per download request. */
    public static final long DOWNLOAD_BYTES = 25_000_000L;

    /**
     * 0 selects the ledger save; every other value selects a download worker.
     */
    public final int kind;

    public final EntitlementManager manager;
    public final Context context;
    public final String ledgerJson;
    public final SyncCallback callback;

    /**
     * These are the speed-test fields; they are null in the ledger form, just as the ledger fields
     * are null in this one.
     */
    public final TestSpeedFragment fragment;
    public final AtomicBoolean stop;
    public final byte[] buffer;
    public final AtomicLong total;

    public DownloadTask(EntitlementManager manager, Context context, String ledgerJson,
            SyncCallback callback, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.context = context;
        this.ledgerJson = ledgerJson;
        this.callback = callback;
        this.fragment = null;
        this.stop = null;
        this.buffer = null;
        this.total = null;
    }

    /** The buffer is shared by all workers: only the byte count matters, not the content. */
    public DownloadTask(TestSpeedFragment fragment, AtomicBoolean stop, byte[] buffer,
            AtomicLong total, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.stop = stop;
        this.buffer = buffer;
        this.total = total;
        this.manager = null;
        this.context = null;
        this.ledgerJson = null;
        this.callback = null;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Written synchronously, so the ledger is on disk before the usage request goes.
                context.getSharedPreferences("QUOTA_LEDGER_V1", Context.MODE_PRIVATE)
                        .edit().putString("ledger", ledgerJson).commit();
                if (callback != null) {
                    callback.run();
                }
                return;
            default:
                // Both stop conditions are checked before each request and before each read, so a
                // worker quits after at most one blocking read or one failed request.
                while (!stop.get() && fragment.running) {
                    HttpURLConnection connection = null;
                    try {
                        // Each request asks the server for DOWNLOAD_BYTES; when a stream ends, the
                        // outer loop opens a new request, so the worker downloads without a break.
                        connection = (HttpURLConnection) new URL(
                                fragment.serverUrl + "/__down?bytes=" + DOWNLOAD_BYTES).openConnection();
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(25000);
                        InputStream in = connection.getInputStream();
                        int n;
                        while (!stop.get() && fragment.running && (n = in.read(buffer)) != -1) {
                            // n is never -1 here; the counter is atomic because several workers
                            // add to it at the same time.
                            total.addAndGet(n);
                        }
                        in.close();
                    } catch (Exception e) {
                        // A failed request is retried after a short pause until the test stops.
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException interrupted) {
                            // An interrupt during the pause ends the worker at once.
                            return;
                        }
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
        }
    }
}
