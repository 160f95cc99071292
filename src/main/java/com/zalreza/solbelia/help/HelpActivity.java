/*
 * Builds the help screen from activity_help and gives each of its seven buttons its own click
 * listener. Every listener takes this activity, and the listeners do all the opening; the activity
 * itself keeps no state.
 */
package com.zalreza.solbelia.help;

import android.os.Bundle;

import com.zalreza.solbelia.R;
import com.zalreza.solbelia.base.BaseActivity;

import app.help.click.AboutSettingsClickListener;
import app.help.click.BaiduSearchClickListener;
import app.help.click.DebugSettingsClickListener;
import app.help.click.FinishActivityClickListener;
import app.help.click.Qihoo360ClickListener;
import app.help.click.QqClickListener;
import app.help.click.VideoClickListener;

/**
 * Connection help: how to turn on developer options and USB debugging, with buttons that open the
 * matching settings screens, a web search, a driver page, the QQ support group and a video guide.
 */
public final class HelpActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls; without the layout they return null and
        // setOnClickListener throws.
        setContentView(R.layout.activity_help);
        // The back button finishes this activity.
        findViewById(R.id.help_back).setOnClickListener(new FinishActivityClickListener(this));
        // Each id must exist in activity_help, or that line throws while the screen is being
        // created.
        findViewById(R.id.help_device_info).setOnClickListener(new AboutSettingsClickListener(this));
        findViewById(R.id.help_developer).setOnClickListener(new DebugSettingsClickListener(this));
        findViewById(R.id.help_search).setOnClickListener(new BaiduSearchClickListener(this));
        findViewById(R.id.help_360).setOnClickListener(new Qihoo360ClickListener(this));
        findViewById(R.id.help_qq_group).setOnClickListener(new QqClickListener(this));
        findViewById(R.id.help_video).setOnClickListener(new VideoClickListener(this));
    }
}
