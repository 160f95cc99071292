package com.zalreza.solbelia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalreza.solbelia.R;
import com.zalreza.solbelia.base.BaseActivity;

import app.ui.event.AboutClickListener;
import app.ui.event.AdPrivacyClickListener;

/**
 * About screen: wires each entry to a shared click listener and sets which optional rows are
 * shown.
 */
public final class AboutActivity extends BaseActivity {
    public static final int DEFAULT_FLAG = 0;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about);
        // The int argument picks the action the shared listener runs; each view gets its own
        // value, 0 to 4.
        findViewById(R.id.mine_kefu_close).setOnClickListener(new AboutClickListener(this, 0));
        String str = "3.0.28";
        ((TextView) findViewById(R.id.text_app_version)).setText(getString(R.string.about_version_text, str));
        findViewById(R.id.about_agreement_text).setOnClickListener(new AboutClickListener(this, 1));
        findViewById(R.id.about_privacy_text).setOnClickListener(new AboutClickListener(this, 2));
        findViewById(R.id.about_permissions_text).setOnClickListener(new AboutClickListener(this, 3));
        TextView textView = (TextView) findViewById(R.id.contact_email_line1);
        View findViewById = findViewById(R.id.about_vpn_line);
        // Visibility 0 is View.VISIBLE and 8 is View.GONE, so the contact and VPN rows show.
        textView.setVisibility(0);
        findViewById.setVisibility(0);
        textView.setOnClickListener(new AboutClickListener(this, 4));
        TextView textView2 = (TextView) findViewById(R.id.ad_privacy_text);
        View findViewById2 = findViewById(R.id.ad_privacy_divider);
        // The ad privacy row is hidden with its divider, so the listener set below cannot fire
        // while it stays gone.
        textView2.setVisibility(8);
        findViewById2.setVisibility(8);
        textView2.setOnClickListener(new AdPrivacyClickListener());
    }
}
