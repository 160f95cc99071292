// Stand-in for the XUpdate library's DefaultUpdatePrompter (not served by any registry here): only the members this app calls.
package com.xuexiang.xupdate.proxy.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.xuexiang.xupdate.XUpdate;
import com.xuexiang.xupdate.entity.PromptEntity;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.entity.UpdateError;
import com.xuexiang.xupdate.proxy.IUpdateProxy;
import com.xuexiang.xupdate.service.OnFileDownloadListener;

import java.io.File;

/**
 * Shows a found update in a dialog on the check's screen: version, size and update text, an
 * "update now" button that downloads with a progress bar and then installs, and (unless the update
 * is forced) a "later" button that also cancels a running download. A forced update's dialog
 * cannot be dismissed. A new prompt replaces the one showing.
 */
public class DefaultUpdatePrompter {
    /** The prompt dialog shown last. */
    public AlertDialog dialog;
    private static AlertDialog showing;

    public void showPrompt(UpdateEntity updateEntity, IUpdateProxy updateProxy, PromptEntity promptEntity) {
        try {
            if (showing != null && showing.isShowing()) {
                showing.dismiss();
            }
            dialog = new Prompt(updateProxy.getContext(), updateEntity, updateProxy, promptEntity).dialog;
            showing = dialog;
        } catch (RuntimeException e) {
            XUpdate.onUpdateError(new UpdateError(UpdateError.PROMPT_FAILED, "无法显示更新提示：" + e));
        }
    }

    /** One shown prompt and its download state. */
    private static final class Prompt implements OnFileDownloadListener {
        final UpdateEntity entity;
        final IUpdateProxy proxy;
        final AlertDialog dialog;
        final ProgressBar progress;
        final Button positive;
        boolean downloading;

        Prompt(Context context, UpdateEntity entity, IUpdateProxy proxy, PromptEntity promptEntity) {
            this.entity = entity;
            this.proxy = proxy;
            int pad = Math.round(20 * context.getResources().getDisplayMetrics().density);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(pad, pad / 2, pad, 0);
            TextView message = new TextView(context);
            String size = entity.getSize() > 0 ? "新版本大小：" + (entity.getSize() >= 1024
                    ? String.format("%.1f MB", entity.getSize() / 1024f) : entity.getSize() + " KB") + "\n\n" : "";
            message.setText(size + entity.getUpdateContent());
            content.addView(message);
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            progress.setVisibility(View.GONE);
            content.addView(progress);

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("发现新版本 " + entity.getVersionName())
                    .setView(content)
                    .setCancelable(!entity.isForce())
                    .setPositiveButton("立即更新", null);
            if (!entity.isForce()) {
                builder.setNegativeButton("以后再说", null)
                        .setOnCancelListener(d -> cancelIfDownloading());
            }
            dialog = builder.show();
            positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Set after show so the click keeps the dialog open for the progress.
            positive.setOnClickListener(v -> {
                if (!downloading) {
                    downloading = true;
                    positive.setEnabled(false);
                    progress.setProgress(0);
                    progress.setVisibility(View.VISIBLE);
                    proxy.startDownload(entity, this);
                }
            });
            Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negative != null) {
                negative.setOnClickListener(v -> {
                    cancelIfDownloading();
                    dialog.dismiss();
                });
            }
        }

        void cancelIfDownloading() {
            if (downloading) {
                downloading = false;
                proxy.cancelDownload();
            }
        }

        @Override
        public void onStart() {
            progress.setProgress(0);
        }

        @Override
        public void onProgress(float fraction, long total) {
            progress.setProgress(Math.round(fraction * 100));
        }

        /** Installs; an optional update's dialog closes, a forced one stays with "update now" enabled again. */
        @Override
        public boolean onCompleted(File file) {
            downloading = false;
            progress.setProgress(100);
            positive.setEnabled(true);
            if (!entity.isForce()) {
                dialog.dismiss();
            }
            return true;
        }

        @Override
        public void onError(Throwable throwable) {
            downloading = false;
            progress.setVisibility(View.GONE);
            positive.setText("重试");
            positive.setEnabled(true);
        }
    }
}
