/*
 * Runs speed-test steps for TestSpeedFragment by kind. Kind 0 puts the screen into its testing
 * state. Any other kind measures latency, then download, then upload, and posts the result text to
 * mainHandler as a SpeedTestUpdater. The measuring kind blocks on sockets and on the fragment's
 * transfer tests, so it must run off the main thread.
 */
package app.solbelia.ui;

import android.util.Log;
import android.view.View;

import com.zalreza.solbelia.R;
import com.zalreza.solbelia.fragment.TestSpeedFragment;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public final class SpeedTestTask implements Runnable {
    public final int kind;
    public final TestSpeedFragment fragment;
    public SpeedTestTask(TestSpeedFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
    @Override
    public final void run() {
        TestSpeedFragment fragment = this.fragment;
        switch (kind) {
            case 0:
                // Each view is null-checked separately, so the reset still runs when some views
                // are not bound.
                if (fragment.startButton != null) {
                    fragment.startButton.setEnabled(false);
                }
                if (fragment.startButton != null) {
                    fragment.startButton.setText(R.string.speed_test_running);
                }
                if (fragment.resultView != null) {
                    fragment.resultView.setVisibility(View.GONE);
                }
                if (fragment.progressView != null) {
                    fragment.progressView.setVisibility(View.VISIBLE);
                }
                if (fragment.speedText != null) {
                    fragment.speedText.setText(R.string.speed_testing);
                    return;
                }
                return;
            default:
                try {
                    fragment.showResult(fragment.getString(R.string.speed_testing_latency));
                    // best TCP connect time over up to five attempts
                    double min = Double.MAX_VALUE;
                    URL server = new URL(fragment.serverUrl);
                    // Attempts stop early once fragment.running is cleared, which can leave fewer
                    // than five samples.
                    for (int i = 0; i < 5 && fragment.running; i++) {
                        long startedAt = System.nanoTime();
                        Socket socket = new Socket();
                        try {
                            try {
                                // A URL with no explicit port uses the scheme default, such as 443
                                // for https. Each connect waits at most 3000 ms.
                                socket.connect(new InetSocketAddress(server.getHost(), server.getPort() < 0 ? server.getDefaultPort() : server.getPort()), 3000);
                                // For example, connect times of 42.1, 38.7, a failure, 40.0 and
                                // 39.2 ms give a latency of 38.7. A failed connect is closed and
                                // skipped.
                                double elapsedMs = (System.nanoTime() - startedAt) / 1e6;
                                if (elapsedMs < min) {
                                    min = elapsedMs;
                                }
                                try {
                                    socket.close();
                                } catch (Exception ignored) {
                                }
                            } catch (Exception connectFailure) {
                                try {
                                    socket.close();
                                } catch (Exception ignored) {
                                }
                            }
                            try {
                                // A 150 ms pause follows every attempt, whether it succeeded or
                                // not.
                                Thread.sleep(150L);
                            } catch (InterruptedException ignored) {
                            }
                        } catch (Throwable failure) {
                            try {
                                socket.close();
                            } catch (Exception ignored) {
                            }
                            // Any other throwable closes the socket and is rethrown to the outer
                            // catch, which reports the test as failed.
                            throw failure;
                        }
                    }
                    // When no connect succeeded, the latency is reported as 0 instead of the
                    // sentinel.
                    if (min == Double.MAX_VALUE) {
                        min = 0.0;
                    }
                    String downloadLabel = fragment.getString(R.string.speed_testing_download);
                    fragment.showResult(downloadLabel);
                    double downloadSpeed = fragment.testDownloadSpeed();
                    String uploadLabel = fragment.getString(R.string.speed_testing_upload);
                    fragment.showResult(uploadLabel);
                    double uploadSpeed = fragment.testUploadSpeed();
                    String resultText = fragment.getString(R.string.speed_result,
                            downloadSpeed, uploadSpeed, min);
                    // testing is cleared before the result is posted, on success and on failure
                    // alike.
                    fragment.testing = false;
                    fragment.mainHandler.post(new SpeedTestUpdater(fragment, resultText, 0));
                    return;
                } catch (Throwable t) {
                    Log.e("TestSpeedFragment", "speedtest failed", t);
                    fragment.testing = false;
                    // Left midway: a detached fragment has no text to look up and no screen.
                    if (!fragment.isAdded()) {
                        return;
                    }
                    String resultText = fragment.getString(R.string.speed_test_failed, t.getMessage());
                    fragment.mainHandler.post(new SpeedTestUpdater(fragment, resultText, 0));
                    return;
                }
        }
    }
}
