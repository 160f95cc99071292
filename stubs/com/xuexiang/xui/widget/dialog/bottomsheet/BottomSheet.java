// Stand-in for the XUI library's BottomSheet (not served by any registry here): only the members this app calls.
package com.xuexiang.xui.widget.dialog.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that slides in at the bottom of the screen and lists items.
 */
public class BottomSheet extends Dialog {

    public BottomSheet(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    /**
     * Builds a sheet of icon items in rows: an item of style 1 goes in the second row, any
     * other style in the first. Clicking an item calls the listener with the sheet and the item view.
     */
    public static class BottomGridSheetBuilder {
        /** Item click callback. */
        public interface OnSheetItemClickListener {
            void onClick(BottomSheet dialog, BottomSheetItemView itemView);
        }

        private final Context context;
        private final List<Object[]> items = new ArrayList<>();
        private OnSheetItemClickListener listener;

        public BottomGridSheetBuilder(Context context) {
            this.context = context;
        }

        public BottomGridSheetBuilder addItem(int imageRes, CharSequence text, Object tag, int style) {
            items.add(new Object[]{imageRes, text, tag, style});
            return this;
        }

        public BottomGridSheetBuilder setOnSheetItemClickListener(OnSheetItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet build() {
            BottomSheet sheet = new BottomSheet(context);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            for (int row = 0; row < 2; row++) {
                LinearLayout line = new LinearLayout(context);
                line.setOrientation(LinearLayout.HORIZONTAL);
                for (Object[] item : items) {
                    if (((Integer) item[3] == 1 ? 1 : 0) != row) {
                        continue;
                    }
                    BottomSheetItemView view = new BottomSheetItemView(context, (Integer) item[0], (CharSequence) item[1], item[2]);
                    view.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onClick(sheet, view);
                        }
                    });
                    line.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                }
                if (line.getChildCount() > 0) {
                    content.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
            sheet.setContentView(content);
            return sheet;
        }
    }
}
