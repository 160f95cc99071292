/*
 * Logs the "help_open_baidu" analytics event, then opens a web search whose query starts with the
 * device brand from Build.BRAND followed by a fixed encoded phrase.
 */
package app.help.click;

import android.os.Build;
import android.view.View;

import app.ui.UpdateHelper;
import app.util2.SdkUtils;

import com.zalreza.solbelia.help.HelpActivity;
import com.umeng.analytics.MobclickAgent;

public final class BaiduSearchClickListener implements View.OnClickListener {
    public final HelpActivity activity;

    public BaiduSearchClickListener(final HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        MobclickAgent.onEventObject(this.activity, "help_open_baidu", SdkUtils.buildDeviceInfo());
        // The brand is inserted as-is between the query prefix and the fixed suffix.
        UpdateHelper.openWebUrl(this.activity, "https://www.baidu.com/s?ie=UTF-8&wd=" + Build.BRAND
                + "%E6%89%8B%E6%9C%BA%E6%80%8E%E4%B9%88%E6%89%93%E5%BC%80%E5%BC%80%E5%8F%91%E8%80%85%E6%A8%A1%E5%BC%8F");
    }
}
