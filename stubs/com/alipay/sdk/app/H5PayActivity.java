// Stand-in for the Alipay SDK's H5PayActivity (not served by any registry here): only the members this app calls.
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Bundle;

import app.web.WebOverlay;

/**
 * The SDK's web pay page: shows the app's own pay page (app.web) for the "url" extra.
 */
public class H5PayActivity extends Activity {
    public WebOverlay overlay;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        overlay = WebOverlay.attach(this, getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        overlay.goBack();
    }
}
