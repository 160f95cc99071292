package app.ui.event;

import android.os.Handler;
import android.view.View;

import app.rewardad.RewardAdManager;
import app.ui.ToastUtils;

import com.zalreza.solbelia.activity.AboutActivity;

/**
 * This build only shows a notice toast; no ad privacy settings are opened.
 */
public final class AdPrivacyClickListener implements View.OnClickListener {
    public AdPrivacyClickListener() {
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = AboutActivity.DEFAULT_FLAG;
        Handler handler = RewardAdManager.mainHandler;
        ToastUtils.showToast("广告隐私设置仅用于 Google Play 版");
    }
}
