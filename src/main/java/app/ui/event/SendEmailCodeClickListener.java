/*
 * Click handler that asks the account server to email a login code. It checks that the agreement
 * box is ticked and the address looks like an email, then disables the send button. It then posts
 * the address as JSON and enqueues the call. The response goes to AppCallbackHandler, with a
 * RelayTunnel handler built around this listener.
 */
package app.ui.event;

import app.net.BackoffState;
import app.net.HttpCalls;
import app.net.HttpRequestBuilder;
import app.net.HttpRequest;

import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.callback.AppCallbackHandler;
import app.relay.RelayTunnel;
import app.ui.ToastUtils;
import app.util2.CryptoUtils;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.activity.LoginActivity;

public final class SendEmailCodeClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final EditText emailField;
    public final TextView sendButton;

    public SendEmailCodeClickListener(LoginActivity activity, EditText emailField, TextView sendButton) {
        this.activity = activity;
        this.emailField = emailField;
        this.sendButton = sendButton;
    }

    @Override
    public void onClick(View view) {
        LoginActivity loginActivity = this.activity;
        CompoundButton agreeBox = loginActivity.agreeCheckBox;
        // A missing checkbox counts as not agreed.
        if (agreeBox == null || !agreeBox.isChecked()) {
            ToastUtils.showToast(loginActivity.getString(R.string.login_agreement_required));
            return;
        }
        String email = this.emailField.getText().toString().trim();
        // Validation only checks that the text is non-empty and contains @, so x@ passes while a
        // name without @ fails.
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            ToastUtils.showToast(loginActivity.getString(R.string.email_invalid));
            return;
        }
        // The send button is disabled before the request so repeat taps can't send more codes;
        // this method never re-enables it.
        sendButton.setEnabled(false);
        sendButton.setTextColor(-6710887);
        EntitlementManager entitlementManager = EntitlementManager.instance;
        RelayTunnel sendHandler = new RelayTunnel(11, this);
        HttpRequestBuilder requestBuilder = new HttpRequestBuilder(0);
        requestBuilder.url("https://account.vendor.example/account/send-code");
        // The address is passed through escapeJson because the body is built by string
        // concatenation.
        String body = "{\"email\":\"" + EntitlementManager.escapeJson(email) + "\"}";
        requestBuilder.method("POST", CryptoUtils.createBody(EntitlementManager.JSON_MEDIA_TYPE, body));
        HttpRequest request = requestBuilder.build();
        BackoffState httpClient = entitlementManager.httpClient;
        HttpCalls.create(httpClient, request).enqueue(new AppCallbackHandler(entitlementManager, sendHandler, 3));
    }
}
