package app.ui.event;

import android.view.View;

import com.zalreza.solbelia.activity.LoginActivity;

/**
 * Cancelling login only finishes the activity; no result is set for the caller.
 */
public final class LoginCancelListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginCancelListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.activity.finish();
    }
}
