/*
 * Two paths: a request that fails to build goes straight to the handler's notifyFailure, and one
 * that builds is enqueued as an HttpCalls call whose PaymentCallback ties callback to the handler.
 * The handler is fetched with AppCallbackHandler.getInstance(null) on every execute.
 */
package request;

import app.callback.AppCallbackHandler;
import app.http.callback.ResultCallback;
import app.net.BackoffState;
import app.net.HttpCalls;
import app.net.HttpRequest;
import app.payment.PaymentCallback;

/**
 * Sends request through the shared client of AppCallbackHandler.getInstance. The callback gets
 * onStart at once, then, on the shared executor, onSuccess with what its parseResponse made of a
 * 2xx answer, or onError (network failure, non-2xx code, parse failure, bad request).
 */
public final class RequestExecutor {
    public BaseRequest request;

    public void execute(ResultCallback callback) {
        AppCallbackHandler handler = AppCallbackHandler.getInstance(null);
        // onStart comes before build, so even a request that cannot be built begins with onStart
        // before its failure is reported.
        callback.onStart();
        HttpRequest httpRequest;
        try {
            // A null request also ends up here: its NullPointerException is a RuntimeException, so
            // it goes to notifyFailure like a bad url.
            httpRequest = request.build();
        } catch (RuntimeException e) {
            handler.notifyFailure(null, e, callback);
            return;
        }
        // PaymentCallback's generic kind hands the answer to callback.parseResponse and delivers
        // the outcome through the handler.
        HttpCalls.create((BackoffState) handler.target, httpRequest)
                .enqueue(new PaymentCallback(callback, handler, 1, false));
    }
}
