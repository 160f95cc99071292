/*
 * Rewrites every request whose encoded path starts with /account/ to the configured account server
 * and watches its answer for 401; all other requests pass through unchanged. intercept reads the
 * token epoch before sending, so a 401 can be matched to the session that sent the request.
 * accountUrl can also be called on its own. It reads the CONFIG preference on every call, so a
 * changed setting takes effect on the next request.
 */
package com.zalreza.solbelia;

import android.content.Context;

import app.core.ContextHolder;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The interceptor of the app's one HTTP client (EntitlementManager.httpClient; every app.net
 * BackoffState sends through it too). It guards the session: a 401 answer to a request sent with
 * the current token, in the current session, ends that session (EntitlementManager
 * .handleUnauthorized: logout and the SESSION_EXPIRED broadcast), whichever code sent it. And it
 * sends account requests (paths under /account/) to the account server that the CONFIG setting
 * {@value #ACCOUNT_SERVER_KEY} names, if set: the one place where the account hosts written in
 * the code are replaced.
 */
public final class StatManager implements Interceptor {
    /** CONFIG key: base URL of the account server, e.g. "http://127.0.0.1:8080". */
    public static final String ACCOUNT_SERVER_KEY = "account_server_url";

    /**
     * Shared with the owning EntitlementManager: its tokenGuard supplies the epoch, and it is
     * passed back to handleUnauthorized.
     */
    public final EntitlementManager manager;

    public StatManager(EntitlementManager manager) {
        this.manager = manager;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The test is a prefix test on the encoded path, so /api/account/x or /accounts/x are not
        // treated as account requests.
        if (!request.url().encodedPath().startsWith("/account/")) {
            return chain.proceed(request);
        }
        // The epoch is read before the request is sent. A 401 arriving after the session has
        // changed is then reported with the epoch of the session that actually sent it.
        long epoch = manager.tokenGuard.epochFor(false);
        Response response = chain.proceed(
            request.newBuilder().url(accountUrl(request.url())).build());
        // Without an app context, a 401 goes back to the caller with no session handling.
        // handleUnauthorized receives the request as it was before the rewrite.
        Context context = ContextHolder.context;
        if (response.code() == 401 && context != null) {
            EntitlementManager.handleUnauthorized(manager, context, request, 401, epoch);
        }
        return response;
    }

    /** {@code url} on the configured account server (same path and query), or as it is. */
    public static HttpUrl accountUrl(HttpUrl url) {
        Context context = ContextHolder.context;
        // No context yet, so no preference can be read and the URL is used as it is.
        if (context == null) return url;
        String base = context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE)
            .getString(ACCOUNT_SERVER_KEY, null);
        // A missing or unparsable setting gives null here and leaves the URL unchanged. Trimming
        // lets a value with surrounding spaces still parse.
        HttpUrl server = base == null ? null : HttpUrl.parse(base.trim());
        if (server == null) return url;
        return url.newBuilder()
            .scheme(server.scheme())
            .host(server.host())
            .port(server.port())
            .build();
    }
}
