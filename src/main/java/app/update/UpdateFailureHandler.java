/*
 * Handles XUpdate update failures by showing the error's text as a toast, only when logErrors has
 * been set to true.
 */
package app.update;

import app.ui.ToastUtils;

import com.xuexiang.xupdate.entity.UpdateError;
import com.xuexiang.xupdate.listener.OnUpdateFailureListener;

public final class UpdateFailureHandler implements OnUpdateFailureListener {
    public boolean logErrors;

    @Override
    public final void onFailure(UpdateError error) {
        if (this.logErrors) {
            ToastUtils.showToast(error.toString());
        }

        error.getCode();
    }
}
