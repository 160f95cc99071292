/*
 * Logs the "help_open_qq" event, then tries SdkUtils.joinQqGroup, and shows a fixed toast message
 * only when that call returns false.
 */
package app.help.click;

import android.view.View;

import app.ui.ToastUtils;
import app.util2.SdkUtils;

import com.zalreza.solbelia.help.HelpActivity;
import com.umeng.analytics.MobclickAgent;

public final class QqClickListener implements View.OnClickListener {
    public final HelpActivity activity;

    public QqClickListener(final HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        MobclickAgent.onEventObject(this.activity, "help_open_qq", SdkUtils.buildDeviceInfo());
        if (SdkUtils.joinQqGroup(this.activity)) {
            return;
        }
        // Reached only when the join attempt reports failure.
        ToastUtils.showToast("未安装QQ或者QQ版本过低。");
    }
}
