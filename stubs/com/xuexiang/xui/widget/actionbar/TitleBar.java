// Stand-in for the XUI library's TitleBar (not served by any registry here): only the members this app calls.
package com.xuexiang.xui.widget.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title bar: a back button on the left, the title, and icon actions on the right.
 * The title is the android:text attribute, or else the activity's title; android:textColor
 * sets its colour (white by default). Without a background the theme's colorPrimary is used.
 */
public class TitleBar extends LinearLayout {
    private final ImageView leftView;
    private final TextView titleView;
    private final LinearLayout actionsView;
    private final int actionSize;

    /** An action shown on the right of the bar. */
    public interface Action {
        int getDrawable();

        void performAction(View view);
    }

    /** An action shown as an icon. */
    public abstract static class ImageAction implements Action {
        private final int drawable;

        public ImageAction(int drawable) {
            this.drawable = drawable;
        }

        @Override
        public int getDrawable() {
            return drawable;
        }
    }

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        actionSize = Math.round(48 * getResources().getDisplayMetrics().density);
        setMinimumHeight(actionSize);
        // Indices follow the ascending attribute ids obtainStyledAttributes requires.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor, android.R.attr.text});
        int textColor = a.getColor(0, Color.WHITE);
        CharSequence title = a.getText(1);
        a.recycle();
        Activity activity = findActivity(context);
        if (title == null && activity != null) {
            title = activity.getTitle();
        }
        if (getBackground() == null) {
            TypedValue primary = new TypedValue();
            if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true)) {
                setBackgroundColor(primary.data);
            }
        }

        leftView = new ImageView(context);
        leftView.setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        leftView.setColorFilter(textColor);
        leftView.setScaleType(ImageView.ScaleType.CENTER);
        leftView.setOnClickListener(v -> {
            if (activity != null) {
                activity.finish();
            }
        });
        addView(leftView, new LayoutParams(actionSize, actionSize));

        titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        int pad = actionSize / 4;
        titleView.setPadding(pad, 0, pad, 0);
        addView(titleView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        actionsView = new LinearLayout(context);
        actionsView.setOrientation(HORIZONTAL);
        addView(actionsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Hides the back button. */
    public TitleBar disableLeftView() {
        leftView.setVisibility(GONE);
        return this;
    }

    /** Sets the gravity of the title within the bar (e.g. Gravity.CENTER). */
    public TitleBar setCenterGravity(int gravity) {
        titleView.setGravity(gravity);
        return this;
    }

    /** Adds an icon action at the right end; a click calls performAction with the icon view. */
    public View addAction(Action action) {
        ImageView view = new ImageView(getContext());
        view.setImageResource(action.getDrawable());
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = actionSize / 4;
        view.setPadding(pad, pad, pad, pad);
        view.setOnClickListener(action::performAction);
        actionsView.addView(view, new LayoutParams(actionSize, actionSize));
        return view;
    }
}
