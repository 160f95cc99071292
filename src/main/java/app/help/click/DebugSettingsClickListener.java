/*
 * Opens the system developer-options settings screen after logging the "help_go_debug_Settings"
 * analytics event with device details.
 */
package app.help.click;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import app.util2.SdkUtils;

import com.zalreza.solbelia.help.HelpActivity;
import com.umeng.analytics.MobclickAgent;

public final class DebugSettingsClickListener implements View.OnClickListener {
    public final HelpActivity activity;

    public DebugSettingsClickListener(final HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // Logged first, so the tap is recorded even if the settings screen cannot be started.
        MobclickAgent.onEventObject(this.activity, "help_go_debug_Settings", SdkUtils.buildDeviceInfo());
        this.activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    }
}
