/*
 * Closes the login screen on click by finishing its activity, with no other state change.
 */
package app.ui.event;

import android.view.View;

import com.zalreza.solbelia.activity.LoginActivity;

public final class LoginCancelListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginCancelListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.finish();
    }
}
