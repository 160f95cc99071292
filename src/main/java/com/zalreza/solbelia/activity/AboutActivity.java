/*
 * Builds the About screen: it inflates the layout, fills the version line from a format string,
 * and wires the close button and the agreement, privacy, permissions and contact rows to
 * AboutClickListener instances that differ only by their integer argument. The contact and VPN
 * rows are forced visible. The ad-privacy row and its divider are hidden, though the ad-privacy
 * text still gets a click listener.
 */
package com.zalreza.solbelia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalreza.solbelia.R;
import com.zalreza.solbelia.base.BaseActivity;

import app.ui.event.AboutClickListener;
import app.ui.event.AdPrivacyClickListener;

public final class AboutActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about);
        findViewById(R.id.mine_kefu_close).setOnClickListener(new AboutClickListener(this, 0));
        ((TextView) findViewById(R.id.text_app_version)).setText(getString(R.string.about_version_text, "3.0.28"));
        findViewById(R.id.about_agreement_text).setOnClickListener(new AboutClickListener(this, 1));
        findViewById(R.id.about_privacy_text).setOnClickListener(new AboutClickListener(this, 2));
        findViewById(R.id.about_permissions_text).setOnClickListener(new AboutClickListener(this, 3));
        TextView contactLine = findViewById(R.id.contact_email_line1);
        View vpnLine = findViewById(R.id.about_vpn_line);
        // The contact and VPN rows show.
        contactLine.setVisibility(View.VISIBLE);
        vpnLine.setVisibility(View.VISIBLE);
        contactLine.setOnClickListener(new AboutClickListener(this, 4));
        TextView adPrivacyText = findViewById(R.id.ad_privacy_text);
        View adPrivacyDivider = findViewById(R.id.ad_privacy_divider);
        adPrivacyText.setVisibility(View.GONE);
        adPrivacyDivider.setVisibility(View.GONE);
        adPrivacyText.setOnClickListener(new AdPrivacyClickListener());
    }
}
