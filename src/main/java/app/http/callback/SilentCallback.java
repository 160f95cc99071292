/*
 * ResultCallback that ignores both outcomes and reads no body, returning null from parseResponse.
 */
package app.http.callback;

import app.net.Response;

public final class SilentCallback extends ResultCallback {

    @Override
    public final void onSuccess(Object result) {

    }

    @Override
    public final void onError(Exception e) {

    }

    @Override
    public final Object parseResponse(Response response) {
        return null;
    }

}
