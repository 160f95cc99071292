/*
 * Collects user feedback or, when launched for diagnostics, a connection-failure report, and sends
 * it through DiagUploader. onCreate reads the diagnostic flags from the intent. On first launch it
 * rebuilds the failure detail, failure record, report id and topic from intent extras, and after
 * recreation from the bundle that onSaveInstanceState writes, so the bundle keys in the two
 * methods must stay in step. Diagnostic mode relabels the form, hides the contact field and
 * pre-checks a topic radio button. submitFeedback locks the button, shows a progress dialog and
 * routes the upload outcome to a FeedbackSubmitCallback, wrapped in AppCallbackHandler or
 * PaymentCallback.
 */
package com.zalreza.solbelia.activity;

import app.net.CallDispatcher;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalreza.solbelia.R;
import com.zalreza.solbelia.base.BaseActivity;
import com.xuexiang.xutil.display.CProgressDialogUtils;

import app.aoa.TunnelFactory;
import app.aoa.ReportSession;
import app.callback.AppCallbackHandler;
import app.log.DiagUploader;
import app.log.LogUtils;
import app.payment.PaymentCallback;
import app.ui.ToastUtils;
import app.ui.event.ActionClickListener;
import app.ui.event.FeedbackKindChangeListener;
import app.ui.event.FeedbackSubmitCallback;
import app.ui.event.FeedbackSubmitListener;
import app.util2.CryptoUtils;

public class FeedBackActivity extends BaseActivity {
    /**
     * Failure text for diagnostics. It is taken from the FAILURE_DETAIL extra, falls back to the
     * last recorded failure's primary message, and is restored from the saved bundle after
     * recreation.
     */
    public String failureDetail;
    public EditText detailInput;
    /**
     * True only when the CONNECTION_DIAGNOSTICS extra is set. It implies isDiagnostics and selects
     * the connect_failure_feedback upload path in submitFeedback.
     */
    public boolean isConnectionDiagnostics;
    /**
     * True for either connection or manual diagnostics. It gates all failure-state loading, the
     * diagnostic layout changes and state saving.
     */
    public boolean isDiagnostics;
    public boolean isSubmitting;
    public String sentContent = "";
    public String sentContact = "";
    /**
     * Normalized report id. In diagnostics mode it is never left empty, because onCreate generates
     * one when normalization yields nothing.
     */
    public String reportId = "";
    /**
     * Normalized topic key restored from the saved bundle. onCreate uses it to choose which radio
     * button to check.
     */
    public String topic = "";
    public boolean reportSent;
    /**
     * Failure record. Its executorService and readyAsyncCalls values are saved and reread as the
     * reason code and stage.
     */
    public CallDispatcher failureReport;
    public RadioGroup topicGroup;
    public Button submitButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        isConnectionDiagnostics = getIntent().getBooleanExtra("com.zalreza.solbelia.extra.CONNECTION_DIAGNOSTICS", false);
        isDiagnostics = isConnectionDiagnostics
                || getIntent().getBooleanExtra("com.zalreza.solbelia.extra.MANUAL_DIAGNOSTICS", false);
        if (isDiagnostics) {
            // The last failure is read even when the intent supplies its own detail, because its
            // primary and secondary values feed failureFromMessage when no explicit reason code is
            // given.
            PaymentCallback error = ReportSession.instance.lastFailure();
            String message = (String) error.primary;
            // A null bundle means a fresh launch, so intent extras are used. Otherwise the values
            // saved in onSaveInstanceState win, which keeps a recreated screen on the same report.
            if (savedInstanceState == null) {
                String intentDetail = getIntent().getStringExtra("com.zalreza.solbelia.extra.FAILURE_DETAIL");
                failureDetail = (intentDetail == null) ? message : intentDetail;
            } else {
                failureDetail = savedInstanceState.getString("feedback_failure_detail");
            }
            String explicitReasonCode = savedInstanceState == null
                    ? getIntent().getStringExtra("com.zalreza.solbelia.extra.FAILURE_REASON_CODE")
                    : savedInstanceState.getString("feedback_failure_code");
            String explicitStage = savedInstanceState == null
                    ? getIntent().getStringExtra("com.zalreza.solbelia.extra.FAILURE_STAGE")
                    : savedInstanceState.getString("feedback_failure_stage");
            // An explicit reason code, from the intent or saved state, rebuilds the failure for
            // that stage. Without one, the failure is inferred from the last failure's messages,
            // with the connection flag passed through.
            failureReport = explicitReasonCode == null
                    ? TunnelFactory.failureFromMessage(message, (String) error.secondary, isConnectionDiagnostics)
                    : TunnelFactory.failureForStage(explicitReasonCode, explicitStage);
            String requestedId = savedInstanceState == null
                    ? getIntent().getStringExtra("com.zalreza.solbelia.extra.REPORT_ID")
                    : savedInstanceState.getString("feedback_report_id", "");
            // An id that normalizes to empty is replaced with a freshly generated one, so every
            // diagnostic report carries an id.
            reportId = LogUtils.normalizeFcId(requestedId);
            if (reportId.isEmpty()) {
                reportId = LogUtils.generateFcId();
            }
            // On first launch no topic is preselected. After recreation the saved key is
            // normalized again before it is matched below.
            String initialTopic = savedInstanceState == null ? "" : savedInstanceState.getString("feedback_topic", "");
            topic = LogUtils.normalizeIssue(initialTopic);
        }
        findViewById(R.id.mine_kefu_close).setOnClickListener(new ActionClickListener(0, this));

        // For plain feedback, vpnManager state 1 only triggers a toast. The form still loads and
        // can be submitted.
        if (!isDiagnostics) {
            if (TunnelFactory.vpnManager.state == 1) {
                ToastUtils.showToast(getString(R.string.feedback_blocked_by_terminal_state));
            }
        }

        detailInput = findViewById(R.id.detail_input);
        EditText contactInput = findViewById(R.id.contact_input);
        submitButton = findViewById(R.id.submit_button);
        topicGroup = findViewById(R.id.reason_group);
        if (isDiagnostics) {
            TextView title = findViewById(R.id.feedback_title);
            title.setText(R.string.connection_error_title);
            TextView subtitle = findViewById(R.id.connection_error_subtitle);
            subtitle.setText(R.string.connection_error_subtitle);
            findViewById(R.id.problem_type_section).setVisibility(View.VISIBLE);
            // The change listener is attached before the initial check, so it also receives the
            // restored selection.
            topicGroup.setOnCheckedChangeListener(new FeedbackKindChangeListener(this));
            // Any key not matched here clears the selection, so an unknown saved topic leaves no
            // button checked.
            switch (topic) {
                case "slow_speed":
                    topicGroup.check(R.id.reason_slow_speed);
                    break;
                case "cannot_connect":
                    topicGroup.check(R.id.reason_cannot_connect);
                    break;
                case "other":
                    topicGroup.check(R.id.reason_other);
                    break;
                case "connected_no_internet":
                    topicGroup.check(R.id.reason_connected_no_internet);
                    break;
                case "unstable_connection":
                    topicGroup.check(R.id.reason_unstable_connection);
                    break;
                default:
                    topicGroup.clearCheck();
                    break;
            }
            // The signal capsule appears only for connection diagnostics, where failureReport is
            // bound to the quality bars and label.
            if (isConnectionDiagnostics) {
                findViewById(R.id.signal_capsule).setVisibility(View.VISIBLE);
                CryptoUtils.bindFailureSignal(findViewById(R.id.quality_bars),
                        findViewById(R.id.quality_label), failureReport);
            }
            TextView detailLabel = findViewById(R.id.detail_label);
            detailLabel.setText(R.string.connection_error_detail_label);
            detailInput.setHint(R.string.connection_error_detail_hint);
            // Diagnostic detail text is capped at 1000 characters.
            detailInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
            // Diagnostic uploads carry no contact address: the email label and field are hidden
            // and a contact hint is shown instead.
            findViewById(R.id.email_label).setVisibility(View.GONE);
            contactInput.setVisibility(View.GONE);
            findViewById(R.id.contact_hint).setVisibility(View.VISIBLE);
            submitButton.setText(R.string.connection_error_upload);
            TextView diagnosticNotice = findViewById(R.id.diagnostic_notice);
            diagnosticNotice.setText(R.string.connection_error_share_notice);
        }
        // The contact field is passed to the listener even when hidden, so one listener serves
        // both modes.
        submitButton.setOnClickListener(new FeedbackSubmitListener(this, contactInput, 0));
    }

    /**
     * Maps a checked radio id back to its topic key, the reverse of the switch in onCreate. Any
     * other id gives an empty string, including -1 when nothing is checked.
     */
    public static String topicForRadioId(int checkedId) {
        if (checkedId == R.id.reason_cannot_connect) {
            return "cannot_connect";
        }
        if (checkedId == R.id.reason_connected_no_internet) {
            return "connected_no_internet";
        }
        if (checkedId == R.id.reason_unstable_connection) {
            return "unstable_connection";
        }
        if (checkedId == R.id.reason_slow_speed) {
            return "slow_speed";
        }
        return checkedId == R.id.reason_other ? "other" : "";
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only diagnostic state is saved, and only once failureReport exists. The topic comes from
        // the live radio selection rather than the topic field, so a choice made before rotation
        // survives.
        if (isDiagnostics && failureReport != null) {
            outState.putString("feedback_failure_code", (String) failureReport.executorService);
            outState.putString("feedback_failure_stage", (String) failureReport.readyAsyncCalls);
            outState.putString("feedback_failure_detail", failureDetail);
            outState.putString("feedback_report_id", reportId);
            outState.putString("feedback_topic", topicGroup == null ? "" : topicForRadioId(topicGroup.getCheckedRadioButtonId()));
        }
    }

    /**
     * isSubmitting blocks repeat taps and is not cleared in this method.
     */
    public final void submitFeedback(String topic, String detail) {
        if (isSubmitting) {
            return;
        }
        isSubmitting = true;
        // While the upload runs, the button is disabled and faded to 55% opacity alongside the
        // flag.
        submitButton.setEnabled(false);
        submitButton.setAlpha(0.55f);
        CProgressDialogUtils.showProgressDialog(this, getString(R.string.upload_waiting_message));
        FeedbackSubmitCallback callback = new FeedbackSubmitCallback(this, detail, topic);
        if (isConnectionDiagnostics) {
            Context applicationContext = getApplicationContext();
            CallDispatcher report = this.failureReport;
            String failureDetail = this.failureDetail;
            // The failure is rebuilt from the stored reason code and stage rather than reusing
            // failureReport. Its syncCalls value becomes the upload's third argument.
            CallDispatcher failure = TunnelFactory.failureForStage((String) report.executorService, (String) report.readyAsyncCalls);
            String normalizedId = LogUtils.normalizeFcId(this.reportId);
            // The id is normalized again at send time and regenerated if it comes back empty, so
            // the uploaded id is never empty.
            String sentReportId = normalizedId.isEmpty() ? LogUtils.generateFcId() : normalizedId;
            String flattenedText = LogUtils.flatten(detail);
            String issue = LogUtils.normalizeIssue(topic);
            // Connection diagnostics upload even when the topic normalizes to empty. The result
            // reaches the feedback callback through AppCallbackHandler, together with the id that
            // was sent.
            AppCallbackHandler uploadCallback = new AppCallbackHandler(callback, sentReportId, 6);
            DiagUploader.uploadReport(applicationContext, "connect_failure_feedback", (String) failure.syncCalls, "", failureDetail, sentReportId, flattenedText, issue, failure, null, null, "", false, uploadCallback);
            return;
        }
        Context applicationContext = getApplicationContext();
        CallDispatcher report = this.failureReport;
        String failureDetail = this.failureDetail;
        CallDispatcher failure = TunnelFactory.failureForStage((String) report.executorService, (String) report.readyAsyncCalls);
        String sentReportId = LogUtils.normalizeFcId(this.reportId);
        if (sentReportId.isEmpty()) {
            sentReportId = LogUtils.generateFcId();
        }
        String issue = LogUtils.normalizeIssue(topic);
        // Outside connection diagnostics, an empty topic skips the upload. showSubmitResult is
        // still posted to the main thread with the id, a null value and false.
        if (issue.isEmpty()) {
            final String noTopicReportId = sentReportId;
            new Handler(Looper.getMainLooper()).post(() -> callback.showSubmitResult(noTopicReportId, null, false));
            return;
        }
        // Plain feedback goes up under user_feedback, and its outcome is routed through
        // PaymentCallback with the sent id.
        DiagUploader.uploadReport(applicationContext, "user_feedback", (String) failure.syncCalls, "", failureDetail, sentReportId, LogUtils.flatten(detail), issue, failure, null, null, "", false,
                new PaymentCallback(callback, sentReportId, 7, false));
    }
}
