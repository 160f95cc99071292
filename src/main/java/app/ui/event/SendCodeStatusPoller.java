/*
 * Runnable that queries, once per run, the delivery status of a login code that was sent. It
 * proceeds only while its delivery id still matches the login screen's pending token and the
 * screen isn't finishing, so a poll left over from an earlier send does nothing. Results go
 * through a RelayTunnel handler built around this poller.
 */
package app.ui.event;

import app.net.BackoffState;
import app.net.HttpCalls;
import app.net.HttpRequestBuilder;
import app.net.HttpRequest;

import android.widget.TextView;

import app.payment.PaymentCallback;
import app.relay.RelayTunnel;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.activity.LoginActivity;

public final class SendCodeStatusPoller implements Runnable {
    public final LoginActivity activity;
    public final String deliveryId;
    public final TextView statusView;
    public final int attempt;

    public SendCodeStatusPoller(LoginActivity activity, String deliveryId, TextView statusView, int attempt) {
        this.activity = activity;
        this.deliveryId = deliveryId;
        this.statusView = statusView;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        LoginActivity loginActivity = this.activity;
        String pendingToken = loginActivity.pendingToken;
        String deliveryId = this.deliveryId;
        // Calling equals on deliveryId treats a null pendingToken as a mismatch.
        if (deliveryId.equals(pendingToken) && !loginActivity.isFinishing()) {
            EntitlementManager entitlementManager = EntitlementManager.instance;
            RelayTunnel statusHandler = new RelayTunnel(9, this);
            // The id must be 20 to 80 letters, digits, underscores or hyphens; anything else is
            // reported as bad_delivery_id without a request. This also means the id needs no URL
            // encoding when appended to the query.
            if (!deliveryId.matches("[A-Za-z0-9_-]{20,80}")) {
                entitlementManager.postCallback(statusHandler, false, null, "bad_delivery_id");
                return;
            }
            HttpRequestBuilder requestBuilder = new HttpRequestBuilder(0);
            requestBuilder.url("https://account.vendor.example/account/send-code-status?deliveryId=".concat(deliveryId));
            requestBuilder.method("GET", null);
            HttpRequest request = requestBuilder.build();
            BackoffState httpClient = entitlementManager.httpClient;
            // The GET is enqueued on the manager's shared client, and the reply goes to
            // PaymentCallback with the status handler and code 3.
            HttpCalls.create(httpClient, request).enqueue(new PaymentCallback(entitlementManager, statusHandler, 3));
        }
    }
}
