/*
 * Shows a toast asking the user to sign in by email, returns RESULT_CANCELED and finishes inside
 * onCreate.
 */
package com.zalreza.solbelia.activity;

import android.app.Activity;
import android.os.Bundle;

import app.ui.ToastUtils;

/**
 * Google/Apple (OAuth) 登录承载页占位。
 */
public class OAuthWebActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String provider = getIntent().getStringExtra("provider");
        // Any provider other than "google", including a missing extra, is named Apple.
        String name = "google".equals(provider) ? "Google" : "Apple";
        ToastUtils.showToast(name + " 登录待配置,请先用邮箱登录");
        setResult(RESULT_CANCELED);
        finish();
    }
}
