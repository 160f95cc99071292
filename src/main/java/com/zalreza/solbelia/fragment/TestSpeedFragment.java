/*
 * Runs a speed test and shows live readings in one TextView. testDownloadSpeed and testUploadSpeed
 * sleep between polls, so they must run off the main thread. Each starts a worker pool that adds
 * to shared counters, polls those counters at a fixed interval and sends formatted text to
 * showResult, which posts it to the main looper. The volatile running flag is set in onCreateView
 * and cleared in onDestroyView; it ends either polling loop at its next check.
 */
package com.zalreza.solbelia.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalreza.solbelia.DownloadTask;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.base.BaseFragment;

import app.ui.event.ActionClickListener;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import app.solbelia.ui.SpeedTestUpdater;
import app.solbelia.ui.UploadTask;

public class TestSpeedFragment extends BaseFragment {
    public TextView speedText;
    public Button startButton;
    public View progressView = null;
    public View resultView = null;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile boolean testing = false;
    /**
     * Volatile because lifecycle callbacks write it on the main thread while the polling loops
     * read it on a background thread.
     */
    public volatile boolean running = true;
    /** Base URL of the speed server; CONFIG "speed_server_url" points it elsewhere (read in onCreateView). */
    public volatile String serverUrl = "https://speed.cloudflare.com";

    @Override
    public final String getPageName() {
        return "测网速";
    }

    /**
     * Returns download throughput in megabits per second. Four DownloadTask workers share one 64
     * KiB buffer and one byte counter. Example: 50,000,000 bytes over an 8.0 s window gives
     * 50,000,000 × 8 / 1,000,000 / 8.0 = 50 Mbps.
     */
    public final double testDownloadSpeed() throws InterruptedException {
        AtomicLong totalBytes = new AtomicLong(0L);
        AtomicBoolean stopFlag = new AtomicBoolean(false);
        byte[] buffer = new byte[65536];
        ExecutorService pool = Executors.newFixedThreadPool(4);
        for (int i = 0; i < 4; i++) {
            pool.execute(new DownloadTask(this, stopFlag, buffer, totalBytes, 1));
        }
        // Warm-up second before the measured window starts
        Thread.sleep(1000L);
        // Subtracting this baseline from later readings leaves out the bytes received during the
        // warm-up.
        long startBytes = totalBytes.get();
        long startTime = System.currentTimeMillis();
        long lastTime = startTime;
        // Ends after 8,000 ms or once running is false; the 250 ms sleep can push the window one
        // interval past 8 s.
        while (lastTime - startTime < 8000 && this.running) {
            Thread.sleep(250L);
            lastTime = System.currentTimeMillis();
            long bytes = totalBytes.get() - startBytes;
            // Bytes since the baseline divided by elapsed seconds, so the live value averages the
            // whole window so far, not the last 250 ms.
            double mbps = (bytes * 8.0d) / 1000000.0d;
            double seconds = (lastTime - startTime) / 1000.0d;
            showResult(getString(R.string.speed_live_format, getString(R.string.speed_download), mbps / seconds));
        }
        long endBytes = totalBytes.get();
        long endTime = System.currentTimeMillis();
        stopFlag.set(true);
        pool.shutdownNow();
        pool.awaitTermination(2L, TimeUnit.SECONDS);
        double windowSeconds = (endTime - startTime) / 1000.0d;
        // A zero-length window can occur when running was already false and the loop never slept;
        // returning 0 avoids dividing by zero.
        if (windowSeconds <= 0.0d) {
            return 0.0d;
        }
        return ((endBytes - startBytes) * 8.0d) / 1000000.0d / windowSeconds;
    }

    /**
     * Two UploadTask workers each get their slot index in the counter array and share one
     * random-filled 64 KiB buffer. Polling every 300 ms stops at 18 s, when running turns false,
     * or after 6 s once both slots are above zero. The result converts total bytes to megabits
     * without dividing by time: 2,500,000 bytes gives 20.0.
     */
    public final double testUploadSpeed() throws InterruptedException {
        int uploadThreads = 2;
        AtomicLongArray counters = new AtomicLongArray(2);
        AtomicBoolean stopFlag = new AtomicBoolean(false);
        byte[] buffer = new byte[65536];
        new Random().nextBytes(buffer);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        for (int i = 0; i < 2; i++) {
            pool.execute(new UploadTask(this, stopFlag, buffer, counters, i));
        }
        long testStartTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - testStartTime < 18000 && this.running) {
            Thread.sleep(300L);
            long totalBytes = 0;
            int activeThreads = 0;
            for (int i = 0; i < uploadThreads; i++) {
                long threadBytes = counters.get(i);
                totalBytes += threadBytes;
                if (threadBytes > 0) {
                    activeThreads++;
                }
            }
            if (totalBytes > 0) {
                double mbps = (totalBytes * 8.0d) / 1000000.0d;
                // The live value is cumulative megabits since the start, not a per-second rate.
                showResult(getString(R.string.speed_live_format, getString(R.string.speed_upload), mbps));
            }
            // Stop early once every worker has reported data after 6 seconds
            long elapsed = System.currentTimeMillis() - testStartTime;
            if (elapsed > 6000 && activeThreads == uploadThreads) {
                break;
            }
        }
        stopFlag.set(true);
        pool.shutdownNow();
        pool.awaitTermination(3L, TimeUnit.SECONDS);
        long uploaded = 0;
        for (int i = 0; i < 2; i++) {
            uploaded += counters.get(i);
        }
        return (uploaded * 8.0d) / 1000000.0d;
    }

    /**
     * Posting through the main-looper Handler lets the background test threads update the view
     * safely on the main thread.
     */
    public final void showResult(String text) {
        this.mainHandler.post(new SpeedTestUpdater(this, text, 1));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = View.inflate(getActivity(), R.layout.fragment_test_speed, null);
        // Undoes the false set by onDestroyView, so a recreated view can run a new test.
        this.running = true;
        // When the key is absent, the current URL is kept as the default.
        this.serverUrl = getActivity().getSharedPreferences("CONFIG", 0).getString("speed_server_url", this.serverUrl);
        this.progressView = root.findViewById(R.id.loading);
        this.resultView = root.findViewById(R.id.result);
        this.speedText = root.findViewById(R.id.qq);
        this.startButton = root.findViewById(R.id.start_test);
        if (this.speedText != null) {
            this.speedText.setText(R.string.speed_tap_to_start);
        }
        if (this.startButton != null) {
            this.startButton.setOnClickListener(new ActionClickListener(1, this));
        }
        return root;
    }

    @Override
    public final void onDestroyView() {
        // Any active polling loop exits within one sleep interval, 250 or 300 ms.
        this.running = false;
        this.testing = false;
        super.onDestroyView();
    }
}
