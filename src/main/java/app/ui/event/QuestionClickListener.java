package app.ui.event;

import android.content.DialogInterface;
import android.view.View;

import com.zalreza.solbelia.activity.QuestionActivity;
import com.xuexiang.xui.widget.dialog.DialogLoader;

/**
 * mode 0 closes the screen. Mode 1 and any other mode show a confirm dialog with different
 * messages but the same button text, and it dismisses on click.
 */
public final class QuestionClickListener implements View.OnClickListener {
    private final int mode;
    private final QuestionActivity activity;

    public QuestionClickListener(QuestionActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        DialogInterface.OnClickListener clickListener;
        QuestionActivity a;
        String str;
        switch (this.mode) {
            case 0:
                this.activity.finish();
                break;
            case 1:
                a = this.activity;
                str = a.getString(2131755185);
                clickListener = new DismissDialogListener();
                DialogLoader.getInstance().showConfirmDialog(a, str, a.getString(2131755217),
                        clickListener, "");
                break;
            default:
                a = this.activity;
                str = a.getString(2131755181);
                clickListener = new DismissDialogListener();
                DialogLoader.getInstance().showConfirmDialog(a, str, a.getString(2131755217),
                        clickListener, "");
                break;
        }
    }
}
