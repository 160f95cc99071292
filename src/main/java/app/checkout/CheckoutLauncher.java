/*
 * Starts a purchase by sending an authorized request asynchronously and leaves the outcome to
 * PaymentCallback, which receives this launcher and the product id. Failures that happen before
 * the request goes out are handled here: each is recorded as an analytics event and shown as a
 * message on the UI thread. release cancels every call queued on this launcher's client and
 * silences later notifications.
 */
package app.checkout;

import android.app.Activity;

import app.net.BackoffState;
import app.net.HttpRequestBuilder;
import app.net.MediaType;
import app.net.RealCall;
import app.payment.PaymentCallback;
import app.relay.RelayTunnel;
import app.util2.CryptoUtils;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.UiNotifier;

import org.json.JSONObject;

/**
 * The web checkout: asks the server for a checkout page for the product (POST
 * /account/pay/session with mode "web"); PaymentCallback kind 6 then opens the page in the
 * browser (ForwardTask kind 2). Payment is confirmed by the server; the membership shows up on
 * the next account state refresh.
 */
public final class CheckoutLauncher implements PurchaseChannel {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public final Activity activity;
    public final CheckoutCallback callback;
    private final BackoffState client = new BackoffState();
    /**
     * Volatile, so a release on one thread is seen by code checking the flag on another.
     */
    public volatile boolean released;

    public CheckoutLauncher(Activity activity, CheckoutCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void purchase(String productId) {
        String token = EntitlementManager.getToken(activity);
        // Without a token no request is sent, and the failure is recorded with reason login.
        if (token == null || token.isEmpty()) {
            trackFailure(productId, "login");
            notifyResult("登录已失效，请重新登录");
            return;
        }
        try {
            String body = new JSONObject().put("productId", productId)
                .put("channel", "alipay").put("mode", "web").toString();
            HttpRequestBuilder builder = new HttpRequestBuilder(0);
            builder.url("https://account.company.example/account/pay/session");
            ((RelayTunnel) builder.headers).replaceEntry("Authorization", "Bearer " + token);
            builder.method("POST", CryptoUtils.createBody(JSON, body));
            RealCall.newCall(client, builder.build()).enqueue(new PaymentCallback(this, productId, 6));
        } catch (Exception e) {
            trackFailure(productId, "request");
            notifyResult("无法创建支付请求");
        }
    }

    /** Web orders are confirmed by the server alone; nothing is kept here to resume. */
    @Override
    public void restorePurchases() {
    }

    @Override
    public void release() {
        // The flag is set before cancelling, so a callback that finishes during cancellation
        // already sees it and shows nothing.
        released = true;
        client.dispatcher.cancelAll();
    }

    public void trackFailure(String productId, String reason) {
        // A null product id is recorded as unknown, for example unknown:login.
        EntitlementManager.instance.reportEvent(activity, "purchase_failure",
            (productId == null ? "unknown" : productId) + ":" + reason, 1L);
    }

    /** Shows {@code message} through the callback, unless released. */
    public void notifyResult(String message) {
        if (callback != null && !released) {
            activity.runOnUiThread(new UiNotifier(callback, message, false));
        }
    }
}
