/*
 * Reads the whole response body into a String; a null body throws NullPointerException.
 */
package app.http.callback;

import app.net.Response;

public abstract class StringCallback extends ResultCallback {

    @Override
    public final Object parseResponse(Response response) throws
            Exception {
        return response.body.string();
    }

}
