/*
 * RecyclerView holder whose textView field starts null and is not set by its constructor.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TextViewHolder extends RecyclerView.ViewHolder {

    public TextViewHolder(View view) {
        super(view);
    }

    public TextView textView;
}
