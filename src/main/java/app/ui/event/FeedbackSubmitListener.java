/*
 * Handles two kinds of click. Kind 0 validates and submits feedback from the feedback screen. Any
 * other kind closes a dialog on the main screen and opens the feedback screen with the manual
 * diagnostics extra set. Diagnostics submissions go through the activity's submitFeedback. Plain
 * submissions are checked for empty content, duplicates, a request in flight and a login token,
 * then posted as JSON with a Bearer header. Results return through FeedbackSubmitCallback, which
 * clears the in-flight flag and restores the button.
 */
package app.ui.event;

import app.net.HttpRequestBuilder;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import app.aoa.TunnelFactory;
import app.ui.ToastUtils;
import app.util2.CryptoUtils;
import app.relay.RelayTunnel;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.activity.FeedBackActivity;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.fragment.MainFragment;
import com.zalreza.solbelia.R;
import com.xuexiang.xutil.display.CProgressDialogUtils;

public final class FeedbackSubmitListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    /**
     * Typed as KeyEvent.Callback so it can hold the contact EditText for kind 0 or the AlertDialog
     * for other kinds, since both implement that interface.
     */
    public final KeyEvent.Callback inputView;

    public FeedbackSubmitListener(Object target, KeyEvent.Callback inputView, int kind) {
        this.kind = kind;
        this.target = target;
        this.inputView = inputView;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                FeedBackActivity feedBackActivity = (FeedBackActivity) this.target;
                // Outside diagnostics mode, submission is refused while the VPN manager reports
                // state 1.
                if (!feedBackActivity.isDiagnostics && TunnelFactory.vpnManager.state == 1) {
                    ToastUtils.showToast(feedBackActivity.getString(R.string.feedback_blocked_by_terminal_state));
                } else {
                    // Both fields are trimmed, so input of only spaces counts as empty.
                    String content = feedBackActivity.detailInput.getText().toString().trim();
                    String contact = ((EditText) this.inputView).getText().toString().trim();
                    if (feedBackActivity.isDiagnostics) {
                        RadioGroup topicGroup = feedBackActivity.topicGroup;
                        String topic;
                        // A missing radio group gives an empty topic, which the next check rejects
                        // the same way as having no topic.
                        if (topicGroup == null) {
                            topic = "";
                        } else {
                            topic = FeedBackActivity.topicForRadioId(topicGroup.getCheckedRadioButtonId());
                        }
                        if (topic.isEmpty()) {
                            ToastUtils.showToast(feedBackActivity.getString(R.string.feedback_topic_required));
                        } else if ("other".equals(topic) && content.isEmpty()) {
                            // Detail text is required only for the other topic; any other topic
                            // may be sent with empty content.
                            ToastUtils.showToast(feedBackActivity.getString(R.string.feedback_detail_required));
                        } else {
                            feedBackActivity.submitFeedback(topic, content);
                        }
                    } else if (content.isEmpty()) {
                        ToastUtils.showToast(feedBackActivity.getString(R.string.feedback_content_empty));
                    } else if (feedBackActivity.sentContent.equals(content) && feedBackActivity.sentContact.equals(contact)) {
                        // Reached only when both content and contact equal the last successful
                        // send; changing either one allows a resend.
                        ToastUtils.showToast(feedBackActivity.getString(R.string.feedback_already_sent));
                    } else if (!feedBackActivity.reportSent) {
                        // A request already in flight leaves reportSent true, so a tap then falls
                        // through every branch with no message.
                        EntitlementManager entitlementManager = EntitlementManager.instance;
                        // The token is read twice. This check only rejects null, and the second
                        // read also catches an empty token, posting login_required to the callback
                        // so the screen is restored.
                        if (EntitlementManager.prefs(feedBackActivity).getString("token", null) != null) {
                            // Flag, disabled and dimmed button, and progress dialog are all set
                            // before the request; FeedbackSubmitCallback undoes each of them.
                            feedBackActivity.reportSent = true;
                            feedBackActivity.submitButton.setEnabled(false);
                            feedBackActivity.submitButton.setAlpha(0.55f);
                            CProgressDialogUtils.showProgressDialog(feedBackActivity, feedBackActivity.getString(R.string.feedback_submitting));
                            FeedbackSubmitCallback feedbackSubmitCallback = new FeedbackSubmitCallback(feedBackActivity, content, contact);
                            String token = EntitlementManager.prefs(feedBackActivity).getString("token", null);
                            if (token != null && !token.isEmpty()) {
                                // The JSON is built by string concatenation, so content and
                                // contact pass through escapeJson, and kind is always other. For
                                // example, content hi and contact x give
                                // {"kind":"other","content":"hi","contact":"x"}.
                                String body = "{\"kind\":\"other\",\"content\":\"" + EntitlementManager.escapeJson(content)
                                        + "\",\"contact\":\"" + EntitlementManager.escapeJson(contact) + "\"}";
                                HttpRequestBuilder requestBuilder = new HttpRequestBuilder(0);
                                requestBuilder.url("https://account-cn.vendor.example/account/feedback");
                                String authorization = "Bearer ".concat(token);
                                ((RelayTunnel) requestBuilder.headers).replaceEntry("Authorization", authorization);
                                requestBuilder.method("POST", CryptoUtils.createBody(EntitlementManager.JSON_MEDIA_TYPE, body));
                                entitlementManager.execute(feedBackActivity, requestBuilder.build().request, false, feedbackSubmitCallback, 0);
                            } else {
                                entitlementManager.postFailure(feedbackSubmitCallback, false, "login_required");
                            }
                        } else {
                            ToastUtils.showToast(feedBackActivity.getString(R.string.feedback_auth_required));
                            feedBackActivity.startActivity(new Intent(feedBackActivity, LoginActivity.class));
                        }
                    }
                }
                return;
            default:
                // For this kind inputView holds the dialog, which is dismissed before the feedback
                // screen starts.
                MainFragment mainFragment = (MainFragment) this.target;
                ((AlertDialog) this.inputView).dismiss();
                mainFragment.startActivity(new Intent(mainFragment.requireContext(), FeedBackActivity.class)
                        .putExtra("com.zalreza.solbelia.extra.MANUAL_DIAGNOSTICS", true));
                return;
        }
    }
}
