/*
 * Shows the question screen and wires its back, feedback and reset text views to one
 * QuestionClickListener class.
 */
package com.zalreza.solbelia.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalreza.solbelia.R;
import com.zalreza.solbelia.base.BaseActivity;

import app.ui.event.QuestionClickListener;

public final class QuestionActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        //返回
        ImageView back = findViewById(R.id.iv_back);
        // The three listeners share one class and differ only in the tags 0, 1 and 2; what each
        // tag does is decided inside QuestionClickListener.
        back.setOnClickListener(new QuestionClickListener(this, 0));
        TextView feedback = findViewById(R.id.tv_feedback);
        feedback.setOnClickListener(new QuestionClickListener(this, 1));
        TextView reset = findViewById(R.id.tv_resetDefaultText);
        reset.setOnClickListener(new QuestionClickListener(this, 2));

    }

}
