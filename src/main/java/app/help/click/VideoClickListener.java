/*
 * Logs the "help_open_video" event and opens a video link, taken from the loaded configuration
 * when AppGlobals.config is set and otherwise from the URL_OF_VIDEO string resource.
 */
package app.help.click;

import android.view.View;

import app.ui.UpdateHelper;
import app.util2.SdkUtils;

import com.zalreza.solbelia.AppGlobals;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.help.HelpActivity;
import com.zalreza.solbelia.info.Config;
import com.umeng.analytics.MobclickAgent;

public final class VideoClickListener implements View.OnClickListener {
    public final HelpActivity activity;

    public VideoClickListener(final HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        MobclickAgent.onEventObject(this.activity, "help_open_video", SdkUtils.buildDeviceInfo());
        // Read once into a local, so the null check and the call use the same object.
        Config config = AppGlobals.config;
        if (config != null) {
            UpdateHelper.openWebUrl(this.activity, config.getVideoUrl());
        } else {
            UpdateHelper.openWebUrl(this.activity, this.activity.getString(R.string.URL_OF_VIDEO));
        }
    }
}
