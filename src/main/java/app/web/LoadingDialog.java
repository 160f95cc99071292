/*
 * A modal loading box built in code: a spinner and a text line on a white panel over a transparent
 * window, which touching outside does not dismiss.
 */
package app.web;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The pay page's "loading" box: a spinner and a line of text. The Back key does not close it;
 * its DialogHost hides it when the page has loaded or after 10 s.
 */
public final class LoadingDialog extends Dialog {
    public final DialogHost host;

    public LoadingDialog(DialogHost host, Activity activity) {
        super(activity);
        this.host = host;
        // Requested in the constructor, before onCreate sets the content, as window features must
        // be.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new BackKeyListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 20 dp in pixels, e.g. 60 px at density 3; the text gets half of it as left padding.
        int pad = Math.round(20 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(Color.WHITE);
        box.addView(new ProgressBar(getContext()));
        TextView text = new TextView(getContext());
        text.setText("正在加载...");
        text.setTextColor(Color.DKGRAY);
        text.setPadding(pad / 2, 0, 0, 0);
        box.addView(text);
        setContentView(box);
        Window window = getWindow();
        if (window != null) {
            // Without a transparent window background, the dialog's default frame would show
            // around the white panel.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
