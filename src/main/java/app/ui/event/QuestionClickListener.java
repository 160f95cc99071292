/*
 * Handles clicks on the FAQ screen by mode: 0 closes the screen, 1 shows the feedback answer and
 * any other mode shows the reset answer. Each answer appears in a confirm dialog whose button only
 * dismisses it.
 */
package app.ui.event;

import android.view.View;

import com.zalreza.solbelia.activity.QuestionActivity;
import com.zalreza.solbelia.R;
import com.xuexiang.xui.widget.dialog.DialogLoader;

public final class QuestionClickListener implements View.OnClickListener {
    private final int mode;
    private final QuestionActivity activity;

    public QuestionClickListener(QuestionActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Mode comes from the constructor, so one class serves the close button and both answer
        // items.
        switch (this.mode) {
            case 0:
                this.activity.finish();
                break;
            case 1:
                DialogLoader.getInstance().showConfirmDialog(activity, activity.getString(R.string.faq_feedback_answer),
                        activity.getString(R.string.i_know), new DismissDialogListener(), "");
                break;
            default:
                DialogLoader.getInstance().showConfirmDialog(activity, activity.getString(R.string.faq_reset_answer),
                        activity.getString(R.string.i_know), new DismissDialogListener(), "");
                break;
        }
    }
}
