/*
 * Opens the system device-info settings screen from the help screen after logging the
 * "help_go_about_settings" analytics event with device details.
 */
package app.help.click;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import app.util2.SdkUtils;

import com.zalreza.solbelia.help.HelpActivity;
import com.umeng.analytics.MobclickAgent;

public final class AboutSettingsClickListener implements View.OnClickListener {
    public final HelpActivity activity;

    public AboutSettingsClickListener(final HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // The event is logged before the activity starts, so it is recorded even if starting the
        // screen fails.
        MobclickAgent.onEventObject(this.activity, "help_go_about_settings", SdkUtils.buildDeviceInfo());
        this.activity.startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
    }
}
