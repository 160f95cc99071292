/*
 * Passes the string result or error of an update POST straight to XUpdate's callback; a non-String
 * response makes the cast in onSuccess throw.
 */
package app.update;

import app.http.callback.StringCallback;

import com.xuexiang.xupdate.proxy.IUpdateHttpService;

public final class UpdateCallbackAdapter extends StringCallback {
    public final IUpdateHttpService.Callback callback;

    public UpdateCallbackAdapter(IUpdateHttpService.Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void onError(Exception e) {
        this.callback.onError(e);
    }

    @Override
    public final void onSuccess(Object response) {
        String responseString = (String) response;
        this.callback.onSuccess(responseString);
    }
}
