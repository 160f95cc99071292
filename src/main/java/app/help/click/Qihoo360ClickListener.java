/*
 * Logs the "help_open_360" analytics event, then opens a fixed web page through
 * UpdateHelper.openWebUrl from the help activity.
 */
package app.help.click;

import android.view.View;

import app.ui.UpdateHelper;
import app.util2.SdkUtils;

import com.zalreza.solbelia.help.HelpActivity;
import com.umeng.analytics.MobclickAgent;

public final class Qihoo360ClickListener implements View.OnClickListener {
    public final HelpActivity activity;

    public Qihoo360ClickListener(final HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        MobclickAgent.onEventObject(this.activity, "help_open_360", SdkUtils.buildDeviceInfo());
        // The address is fixed and uses plain http.
        UpdateHelper.openWebUrl(this.activity, "http://soft.360.cn/static/baoku/info_7_0/softinfo_102615199.html");
    }
}
