/*
 * Applies one answer of the email-code flow to the login screen, reading the listener or poller
 * that is stored as the relay's payload. Kind 1 starts the flow: it records the delivery id on the
 * activity, replaces any running countdown and schedules the first status poll. Kind 2 comes back
 * once for each poll and either schedules the next poll or ends the flow. The activity's
 * pendingToken is the shared state, so storing a newer id or clearing it quietly stops every older
 * poll.
 */
package app.ui;

import app.relay.RelayTunnel;
import app.ui.event.CodeCountDownTimer;
import app.ui.event.SendCodeStatusPoller;
import app.ui.event.SendEmailCodeClickListener;

import com.zalreza.solbelia.activity.LoginActivity;

/**
 * Shows an email-code result on the login screen; posted to the main thread.
 * <p>
 * Kind 1, the send-code answer (relay payload: the SendEmailCodeClickListener): on success the
 * delivery id becomes LoginActivity.pendingToken, the 60 s countdown starts on the send button
 * and the delivery-status poll begins; on failure the button is enabled again and the error
 * shown.
 * <p>
 * Kind 2, a delivery-status answer (relay payload: the SendCodeStatusPoller): while the mail is
 * still on its way the poll goes on; a failed delivery stops the countdown, enables the button
 * and shows why. Answers for a delivery id that is no longer pending are dropped.
 */
public final class CallbackPost implements Runnable {
    /** Delivery-status polls per code, and the pause between them. */
    public static final int MAX_POLLS = 20;
    public static final long POLL_INTERVAL_MS = 3000L;

    public final RelayTunnel relay;
    public final boolean ok;
    public final String first;
    public final String second;
    /**
     * Selects the branch in run: 1 means a send-code answer and any other value a delivery-status
     * answer. The relay's payload must be of the matching type, or the cast throws.
     */
    public final int kind;

    /**
     * Kind 1: (ok, error, deliveryId). Kind 2: (ok, status, error).
     */
    public CallbackPost(RelayTunnel relay, boolean ok, String first, String second, int kind) {
        this.relay = relay;
        this.ok = ok;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            sendCodeResult((SendEmailCodeClickListener) relay.payload, first, second);
        } else {
            deliveryStatus((SendCodeStatusPoller) relay.payload, first, second);
        }
    }

    private void sendCodeResult(SendEmailCodeClickListener listener, String error, String deliveryId) {
        LoginActivity activity = listener.activity;
        if (activity.isFinishing()) return;
        // An ok answer without a delivery id is still a failure, because later polls need an id to
        // compare with pendingToken. A null error falls back to the send_fail key.
        if (!ok || deliveryId == null || deliveryId.isEmpty()) {
            new CodeCountDownTimer(activity, listener.sendButton).onFinish();
            ToastUtils.showToast(LoginActivity.errorMessage(activity, error != null ? error : "send_fail"));
            return;
        }
        // Set before the first poll is posted, so that poll's answer passes the pendingToken check
        // in deliveryStatus.
        activity.pendingToken = deliveryId;
        // A second send while a countdown runs cancels the old timer first, so two timers never
        // drive the same button.
        if (activity.countdownTimer != null) activity.countdownTimer.cancel();
        activity.countdownTimer = new CodeCountDownTimer(activity, listener.sendButton).start();
        // The first poll carries attempt 0 and runs one interval after the countdown starts.
        activity.mainHandler.postDelayed(
            new SendCodeStatusPoller(activity, deliveryId, listener.sendButton, 0), POLL_INTERVAL_MS);
    }

    private void deliveryStatus(SendCodeStatusPoller poller, String status, String error) {
        LoginActivity activity = poller.activity;
        // Drops answers from a code that was replaced or given up: pendingToken is null after a
        // failure and holds a newer id after another send.
        if (!poller.deliveryId.equals(activity.pendingToken) || activity.isFinishing()) return;
        // With an answer, only status "failed" counts as failure. Without one, every error except
        // "network" does. Example: ok=false with error "network" is treated as still on its way
        // and is polled again.
        boolean failed = ok ? "failed".equals(status) : !"network".equals(error);
        if (!failed) {
            // Delivered: the countdown runs on. Still on its way (or no answer): ask again.
            if (!"delivered".equals(status) && poller.attempt + 1 < MAX_POLLS) {
                activity.mainHandler.postDelayed(new SendCodeStatusPoller(activity,
                    poller.deliveryId, poller.statusView, poller.attempt + 1), POLL_INTERVAL_MS);
            }
            return;
        }
        // Clearing pendingToken makes any poll still queued for this id drop its answer.
        activity.pendingToken = null;
        if (activity.countdownTimer != null) {
            activity.countdownTimer.cancel();
            activity.countdownTimer = null;
        }
        // The same button reset as a failed send, applied to the poller's view.
        new CodeCountDownTimer(activity, poller.statusView).onFinish();
        ToastUtils.showToast(LoginActivity.errorMessage(activity,
            error != null && !error.isEmpty() ? error : "delivery_failed"));
    }
}
