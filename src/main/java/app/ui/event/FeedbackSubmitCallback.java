/*
 * Receives the outcome of a feedback submission and restores the screen. It closes the progress
 * dialog, clears the in-flight flag and re-enables the submit button, then reports the result.
 * onAccountResult serves the plain request sent by FeedbackSubmitListener, and showSubmitResult
 * serves the diagnostics flow. On success the captured content and contact are stored, so an
 * identical resend can be refused.
 */
package app.ui.event;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import app.ui.ToastUtils;

import com.zalreza.solbelia.AccountCallback;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.activity.FeedBackActivity;
import com.zalreza.solbelia.activity.LoginActivity;
import com.xuexiang.xutil.display.CProgressDialogUtils;

public final class FeedbackSubmitCallback implements AccountCallback {
    public final FeedBackActivity activity;
    public final String content;
    public final String contact;

    public FeedbackSubmitCallback(FeedBackActivity activity, String content, String contact) {
        this.activity = activity;
        this.content = content;
        this.contact = contact;
    }

    @Override
    public void onAccountResult(String error, boolean success) {
        FeedBackActivity feedBackActivity = this.activity;
        // The progress dialog is cancelled and reportSent cleared before the lifecycle check, so
        // both are reset even when the screen is already closing.
        CProgressDialogUtils.cancelProgressDialog();
        feedBackActivity.reportSent = false;
        // Views are left alone on a finishing or destroyed activity.
        if (feedBackActivity.isFinishing() || feedBackActivity.isDestroyed()) {
            return;
        }
        feedBackActivity.submitButton.setEnabled(true);
        // Alpha 1.0 undoes the 0.55 dimming applied when submission began.
        feedBackActivity.submitButton.setAlpha(1.0f);
        if (success) {
            // Storing what was sent lets FeedbackSubmitListener reject the same content and
            // contact as already sent.
            feedBackActivity.sentContent = this.content;
            feedBackActivity.sentContact = this.contact;
            ToastUtils.showToast(feedBackActivity.getString(R.string.feedback_success));
        } else if ("login_required".equals(error) || "unauthorized".equals(error)) {
            // Reached for server errors and also for the local login_required failure that
            // FeedbackSubmitListener posts when the token is empty; both open the login screen.
            ToastUtils.showToast(feedBackActivity.getString(R.string.feedback_login_required));
            feedBackActivity.startActivity(new Intent(feedBackActivity, LoginActivity.class));
        } else {
            ToastUtils.showToast(feedBackActivity.getString(R.string.feedback_failed));
        }
    }

    /**
     * Diagnostics result path. On success, a non-cancelable dialog shows the report id and
     * finishes the activity. On failure, it offers a resend through DialogActionListener kind 0.
     */
    public void showSubmitResult(String reportId, String diagnosis, boolean success) {
        FeedBackActivity feedBackActivity = this.activity;
        CProgressDialogUtils.cancelProgressDialog();
        // This path clears isSubmitting rather than reportSent, and it stores the report id even
        // when the screen is closing.
        feedBackActivity.isSubmitting = false;
        feedBackActivity.reportId = reportId;
        if (feedBackActivity.isFinishing() || feedBackActivity.isDestroyed()) {
            return;
        }
        feedBackActivity.submitButton.setEnabled(true);
        feedBackActivity.submitButton.setAlpha(1.0f);
        if (success) {
            feedBackActivity.sentContent = this.content;
            new AlertDialog.Builder(feedBackActivity).setTitle(R.string.feedback_dialog_title).setMessage(feedBackActivity.getString(R.string.feedback_result_message, reportId)).setCancelable(false).setPositiveButton(R.string.feedback_done, new ConfirmDialogClickListener(feedBackActivity, 0)).show();
            return;
        }
        // The message depends on the diagnosis: null means none was included.
        new AlertDialog.Builder(feedBackActivity).setTitle(R.string.feedback_failed_title).setMessage(diagnosis == null ? R.string.feedback_failed_without_diagnosis : R.string.feedback_failed_diagnosis_included).setPositiveButton(R.string.feedback_send_by_email, new DialogActionListener(feedBackActivity, this.contact, 0)).setNegativeButton(R.string.cancel, null).show();
    }
}
