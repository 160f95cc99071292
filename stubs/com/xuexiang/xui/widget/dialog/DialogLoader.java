// Stand-in for the XUI library's DialogLoader (not served by any registry here): only the members this app calls.
package com.xuexiang.xui.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows confirm dialogs. An empty cancel text leaves out the negative button. The dialogs cannot be
 * cancelled with back or outside touches, so one of the buttons closes them.
 */
public final class DialogLoader {
    private static final DialogLoader INSTANCE = new DialogLoader();

    private DialogLoader() {
    }

    public static DialogLoader getInstance() {
        return INSTANCE;
    }

    public AlertDialog showConfirmDialog(Context context, String content, String submitText,
                                         DialogInterface.OnClickListener submitListener, String cancelText) {
        return showConfirmDialog(context, null, content, submitText, submitListener, cancelText, null);
    }

    /** A null cancel listener just dismisses. */
    public AlertDialog showConfirmDialog(Context context, String title, String content, String submitText,
                                         DialogInterface.OnClickListener submitListener, String cancelText,
                                         DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(submitText, submitListener);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            builder.setNegativeButton(cancelText, cancelListener);
        }
        return builder.show();
    }
}
