package app.ui.event;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.zalreza.solbelia.activity.LoginActivity;

public final class CodeCountDownTimer extends CountDownTimer {
    private final LoginActivity activity;
    private final TextView codeView;

    public CodeCountDownTimer(LoginActivity activity, TextView codeView) {
        // Runs for 60 s and ticks every 1 s. onTick shows whole seconds left, so 59500 ms displays
        // 59.
        super(60000L, 1000L);
        this.activity = activity;
        this.codeView = codeView;
    }

    @Override
    public final void onFinish() {
        TextView tv = this.codeView;
        // At the end the view is re-enabled and its color and text are restored.
        tv.setEnabled(true);
        tv.setTextColor(-9917953);
        tv.setText(2131755211);
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        Object[] formatArgs = new Object[1];
        formatArgs[0] = Long.valueOf(millisUntilFinished / 1000);
        String text = this.activity.getString(2131755086, formatArgs);
        this.codeView.setText(text);
    }
}
