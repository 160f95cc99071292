/*
 * Base for HTTP result handlers: subclasses must supply onSuccess, onError and parseResponse,
 * while onStart and onProgress do nothing by default.
 */
package app.http.callback;

import app.net.Response;

public abstract class ResultCallback {

    public abstract void onSuccess(Object result);

    public abstract void onError(Exception e);

    public abstract Object parseResponse(Response response) throws Exception;

    public void onStart() {
    }

    public void onProgress(float progress, long total) {
    }

}
