/*
 * Runs Alipay purchases against the account server. purchase posts a session request carrying the
 * stored bearer token and hands the reply to PaymentCallback; createNativeOrder posts an order
 * request handled by AppCallbackHandler; launchSdk queues a BackgroundJob on the single-thread
 * executor. pollUntilPaid queries order status until the order is paid or closed or the attempts
 * run out. restorePurchases resumes checking, through OutboxRunnable, for an order id saved in
 * SharedPreferences, and clearPending removes the saved order and product. release sets the shared
 * released flag, cancels HTTP calls and stops the executor; after that, polling stops and
 * notifyResult sends nothing.
 */
package com.zalreza.solbelia.billing;

import app.net.MediaType;
import app.net.BackoffState;
import app.net.HttpRequest;
import app.net.HttpRequestBuilder;
import app.net.RealCall;
import app.net.Response;
import app.net.ResponseBody;

import android.app.Activity;
import android.content.Context;

import com.zalreza.solbelia.BackgroundJob;
import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.UiNotifier;

import app.checkout.CheckoutCallback;
import app.checkout.CheckoutLauncher;
import app.checkout.PriceCallback;
import app.checkout.PurchaseChannel;

import app.callback.AppCallbackHandler;
import app.relay.RelayTunnel;
import app.payment.PaymentCallback;
import app.util2.CryptoUtils;
import app.outbox.OutboxRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlipayPurchaser implements PurchaseChannel {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String PREFS = "solbelia_alipay";
    private static final String PENDING_ORDER = "pending_order";
    private static final String PENDING_PRODUCT = "pending_product";
    private static final int ZERO_FLAG = 0;
    public static final int POLL_ATTEMPTS = 12;

    public final Activity act;
    public final Context appContext;
    public final CheckoutCallback cb;
    private final BackoffState client = new BackoffState();
    public final CheckoutLauncher webFallback;
    /**
     * Jobs run one at a time in the order they were queued; shutdownNow in release interrupts the
     * running job, which ends pollUntilPaid through its InterruptedException branch.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because release writes it from one thread while the executor thread and
     * notifyResult read it.
     */
    public volatile boolean released;

    public AlipayPurchaser(Activity act, CheckoutCallback cb) {
        this.act = act;
        this.appContext = act.getApplicationContext();
        this.cb = cb;
        this.webFallback = new CheckoutLauncher(act, cb);
    }

    public void loadPrices(PriceCallback priceCallback) {
    }

    @Override
    public void purchase(String productId) {
        String token = EntitlementManager.getToken(appContext);
        // With no token, the failure is recorded as "login" and no request is sent.
        if (token == null || token.isEmpty()) {
            trackFailure(productId, "login");
            notifyResult(false, "登录已失效，请重新登录");
            return;
        }
        try {
            JSONObject requestBody = new JSONObject().put("productId", productId);

            HttpRequestBuilder builder = new HttpRequestBuilder(ZERO_FLAG);
            builder.url("https://account.company.example/account/pay/session");
            ((RelayTunnel) builder.headers).replaceEntry("Authorization", "Bearer " + token);
            builder.method("POST", CryptoUtils.toRequestBody(JSON, requestBody.toString()));
            HttpRequest request = builder.build();

            RealCall call = RealCall.newCall(client, request);
            call.enqueue(new PaymentCallback(this, productId, 5));
        } catch (Exception ex) {
            trackFailure(productId, "request");
            notifyResult(false, "无法创建支付请求");
        }
    }

    @Override
    public void restorePurchases() {
        // The defaults "" and "unknown" mean a missing key reads as no pending order.
        String orderId = appContext.getSharedPreferences(PREFS, ZERO_FLAG).getString(PENDING_ORDER, "");
        String productId = appContext.getSharedPreferences(PREFS, ZERO_FLAG).getString(PENDING_PRODUCT, "unknown");
        // Nothing is queued after release, because the executor has been shut down and would
        // reject new work.
        if (orderId != null && !orderId.isEmpty() && !released) {
            executor.execute(new OutboxRunnable(this, orderId, productId, 4));
        }
    }

    @Override
    public void release() {
        released = true;
        // Cancels every queued and running call on the client's dispatcher.
        client.dispatcher.cancelAll();
        executor.shutdownNow();
        webFallback.release();
    }

    public void createNativeOrder(String productId, String checkoutToken) throws JSONException {
        JSONObject body = new JSONObject().put("productId", productId).put("channel", "alipay").put("mode", "app").put("checkoutToken", checkoutToken);
        HttpRequestBuilder builder = new HttpRequestBuilder(ZERO_FLAG);
        builder.url("https://account.company.example/account/pay/order");
        builder.method("POST", CryptoUtils.toRequestBody(JSON, body.toString()));

        HttpRequest httpRequest = builder.build();
        BackoffState httpClient = client;
        RealCall call = RealCall.newCall(httpClient, httpRequest);
        call.enqueue(new AppCallbackHandler(this, (Object) productId, 5));
    }

    public void launchSdk(String order, String pendingProduct, String orderId) {
        // Runs on the same single-thread executor as restored polling, so the two never overlap.
        executor.execute(new BackgroundJob(this, order, pendingProduct, orderId));
    }


    /**
     * attempt is the maximum number of status requests; flag decides whether running out of
     * attempts reports a pending result. For example, 12 attempts include up to 12 pauses of 1.5
     * s, about 18 s in all, plus request time.
     */
    public void pollUntilPaid(String orderId, String productId, int attempt, boolean flag) {
        for (int i = 0; i < attempt && !released; i++) {
            try {
                HttpRequestBuilder builder = new HttpRequestBuilder(ZERO_FLAG);
                builder.url("https://account.company.example/account/pay/order-status?o=" + orderId);
                builder.method("GET", null);

                HttpRequest httpRequest = builder.build();
                BackoffState httpClient = client;
                RealCall call = RealCall.newCall(httpClient, httpRequest);

                // try-with-resources closes each response before the next attempt.
                try (Response response = call.execute()) {
                    ResponseBody body =response.body;
                     String text =  body == null ? "" : body.string();JSONObject js = new JSONObject(text);
                    // Paid needs both a successful HTTP code and status "paid", while "closed"
                    // below is accepted whatever the HTTP code.
                    if (response.isSuccessful() && "paid".equals(js.optString("status"))) {
                        clearPending(orderId);
                        EntitlementManager.instance.reportEvent(appContext, "purchase_success", productId + ":alipay", 1L);
                        notifyResult(true, "支付成功，会员已到账");
                        return;

                    }

                    if ("closed".equals(js.optString("status"))) {
                        clearPending(orderId);
                        trackFailure(productId, "closed");
                        notifyResult(false, "订单已关闭，请重新支付");
                        return;

                    }
                }
                // Pause between status checks; the interrupt from release ends the wait.
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns without reporting, since release already
                // stopped the purchase.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception exception) {
                // retry on the next attempt
            }
        }
        // Reports "pending" only when the caller asked for it and the purchaser has not been
        // released.
        if (flag&&!released) {
            trackFailure(productId, "pending");
            notifyResult(false, "支付结果确认中，请稍后返回会员中心刷新");
        }
    }

    public void clearPending(String orderId) {
        // Clears only when the stored order matches; for example, finishing an older order leaves
        // a newer saved order in place.
        if (orderId.equals(appContext.getSharedPreferences(PREFS, ZERO_FLAG).getString(PENDING_ORDER, ""))) {
            appContext.getSharedPreferences(PREFS, ZERO_FLAG).edit().remove(PENDING_ORDER).remove(PENDING_PRODUCT).apply();
        }
    }

    public void trackFailure(String productId, String reason) {
        EntitlementManager manager = EntitlementManager.instance;

        String value;
        if (productId == null) {
            value = "unknown";
        } else {

            value = productId;
        }
        // The event value is "productId:reason"; a null productId gives, for example,
        // "unknown:closed".
        manager.reportEvent(appContext, "purchase_failure", value + ":" + reason, 1L);
    }


    public void notifyResult(boolean s, String msg) {
        // Nothing is sent when there is no callback or after release; UiNotifier runs on the
        // activity's UI thread with the message and the success flag.
        if (cb != null && !released) {
            act.runOnUiThread(new UiNotifier(this, msg, 2, s));
        }
    }

}
