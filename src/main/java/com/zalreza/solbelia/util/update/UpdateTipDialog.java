/*
 * An activity whose only content is an alert dialog built in onCreate from the intent's
 * KEY_CONTENT text, or from a built-in default when that extra is missing or empty. The positive
 * button passes control to ConfirmDialogClickListener with kind 2; the negative button only closes
 * the dialog. Every way of closing the dialog reaches onDismiss, which finishes the activity, so
 * the screen never stays open without its dialog.
 */
package com.zalreza.solbelia.util.update;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.event.ConfirmDialogClickListener;

/**
 * Shown when a started update download is cancelled (TipDownloader): offers the alternative
 * download page. A dialog-only screen that finishes when its dialog closes.
 */
public class UpdateTipDialog extends AppCompatActivity implements DialogInterface.OnDismissListener {
    /**
     * Intent extra key for the message; callers use only its string value.
     */
    public static final String KEY_CONTENT = "com.xuexiang.xuidemo.utils.update.KEY_CONTENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String content = getIntent().getStringExtra(KEY_CONTENT);
        // TextUtils.isEmpty covers both a missing extra (null) and an empty one.
        if (TextUtils.isEmpty(content)) {
            content = "应用下载速度太慢了，是否考虑切换到网页下载？";
        }
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(content)
                .setPositiveButton("是", new ConfirmDialogClickListener(this, 2))
                .setNegativeButton("否", null)
                .setOnDismissListener(this)
                .show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after either button and after a cancel by back or an outside touch, since each of
        // these dismisses the dialog.
        finish();
    }
}
