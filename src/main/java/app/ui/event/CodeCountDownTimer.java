/*
 * Runs a sixty-second countdown on the code view, rewriting its text every second and, when it
 * ends, enabling the view again with the get-code label and color.
 */
package app.ui.event;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.R;

public final class CodeCountDownTimer extends CountDownTimer {
    private final LoginActivity activity;
    private final TextView codeView;

    public CodeCountDownTimer(LoginActivity activity, TextView codeView) {
        super(60000L, 1000L);
        this.activity = activity;
        this.codeView = codeView;
    }

    @Override
    public final void onFinish() {
        codeView.setEnabled(true);
        codeView.setTextColor(-9917953);
        codeView.setText(R.string.get_code);
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Integer division drops the fraction, so 45999 ms left shows as 45 seconds.
        this.codeView.setText(this.activity.getString(R.string.code_resend_countdown, millisUntilFinished / 1000));
    }
}
