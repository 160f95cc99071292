// Stand-in for the Alipay SDK's H5PayActivity (not served by any registry here): only the members this app calls.
// PayTask opens it for an order's checkout page and waits until it is closed.
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Bundle;

import app.web.WebOverlay;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The SDK's web pay page: shows the app's own pay page (app.web) for the "url" extra.
 */
public class H5PayActivity extends Activity {
    /** PayTask's waits, by page url: counted down when that page is closed. */
    static final Map<String, CountDownLatch> waiting = Collections.synchronizedMap(new HashMap<>());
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

    @Override
    public void finish() {
        super.finish();
        CountDownLatch closed = waiting.remove(getIntent().getStringExtra("url"));
        if (closed != null) {
            closed.countDown();
        }
    }
}
