/*
 * Answers every click with one fixed toast message and performs no other action.
 */
package app.ui.event;

import android.view.View;

import app.ui.ToastUtils;

public final class AdPrivacyClickListener implements View.OnClickListener {
    public AdPrivacyClickListener() {
    }

    @Override
    public final void onClick(View view) {
        ToastUtils.showToast("广告隐私设置仅用于 Google Play 版");
    }
}
