/*
 * Validates the login form and sends a login request when the submit view is clicked. Checks run
 * in a fixed order, and each failure shows a toast and stops: agreement box, then email, then code
 * or password, then password length. On success it shows a progress dialog and builds a JSON body,
 * using code login when the password is empty and password login otherwise. It then posts the body
 * through the entitlement manager, with a relay tunnel that holds this listener.
 */
package app.ui.event;

import app.net.HttpRequestBuilder;
import app.relay.RelayTunnel;
import app.ui.ToastUtils;
import app.util2.CryptoUtils;

import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.R;
import com.xuexiang.xutil.display.CProgressDialogUtils;

public final class LoginSubmitListener implements View.OnClickListener {
    public final LoginActivity activity;
    private final EditText emailField;
    private final EditText codeField;
    private final EditText passwordField;

    public LoginSubmitListener(LoginActivity activity, EditText emailField,
                               EditText codeField, EditText passwordField) {
        this.activity = activity;
        this.emailField = emailField;
        this.codeField = codeField;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(View view) {
        LoginActivity a = this.activity;
        CompoundButton agreeBox = a.agreeCheckBox;
        // A missing check box counts the same as an unchecked one.
        if (agreeBox == null || !agreeBox.isChecked()) {
            ToastUtils.showToast(a.getString(R.string.login_agree_first));
            return;
        }
        // Email and code are trimmed, but the password is kept as typed, so spaces count toward
        // its length.
        String email = this.emailField.getText().toString().trim();
        String code = this.codeField.getText().toString().trim();
        String password = this.passwordField.getText().toString();
        // Only an @ is required, so "a@" passes while "ab" fails.
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            ToastUtils.showToast(a.getString(R.string.email_format_invalid));
            return;
        }
        if (TextUtils.isEmpty(password) && TextUtils.isEmpty(code)) {
            ToastUtils.showToast(a.getString(R.string.code_or_password_required));
            return;
        }
        // Length is checked only when a password is given. "abc" fails, while an empty password
        // skips this check because the step above already required a code.
        if (!TextUtils.isEmpty(password) && password.length() < 6) {
            ToastUtils.showToast(a.getString(R.string.password_too_short));
            return;
        }
        CProgressDialogUtils.showProgressDialog(a, a.getString(R.string.login_in_progress));
        RelayTunnel tunnel = new RelayTunnel(12, this);
        EntitlementManager manager = EntitlementManager.instance;
        String body;
        // Each value goes through escapeJson because the body is built by joining strings, not by
        // a JSON library.
        if (TextUtils.isEmpty(password)) {
            // Login via email code
            body = "{\"method\":\"email_code\",\"email\":\"" + EntitlementManager.escapeJson(email)
                    + "\",\"code\":\"" + EntitlementManager.escapeJson(code) + "\"}";
        } else {
            // Login via email + password
            // With a password, the code is added only when the field is non-empty.
            body = "{\"method\":\"email\",\"email\":\"" + EntitlementManager.escapeJson(email)
                    + "\",\"password\":\"" + EntitlementManager.escapeJson(password) + "\""
                    + (!TextUtils.isEmpty(code)
                            ? ",\"code\":\"" + EntitlementManager.escapeJson(code) + "\"" : "")
                    + "}";
        }
        HttpRequestBuilder builder = new HttpRequestBuilder(0);
        builder.url("https://account.vendor.example/account/login");
        builder.method("POST", CryptoUtils.createRequestBody(EntitlementManager.JSON_MEDIA_TYPE, body));
        manager.execute(a, builder.build().request, true, tunnel, 2);
    }
}
