/*
 * Feedback screen: every button tap first hides the soft keyboard, then back closes the screen
 * with a slide-right transition. Save reads the comment text, shakes the comment area if it is
 * blank after trimming, and otherwise hands the text to FeedbackSendTask.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.kd128.driftbottle.R;

public class ActivityFeedback extends Activity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        // Only a focused view with a window token can dismiss the keyboard, so nothing happens
        // when no view has focus.
        if (focus != null && focus.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();

        if (v.getId() == R.id.btn_back) {
            finish();
            overridePendingTransition(R.anim.slide_right_in,
                    R.anim.slide_right_out);
        } else if (v.getId() == R.id.btn_save) {
            EditText text = (EditText) findViewById(R.id.text_comment);
            String s = text.getEditableText().toString();

            // Whitespace-only input counts as empty and only triggers the shake animation; nothing
            // is sent.
            if (s.trim().length() == 0) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake_slightly);
                findViewById(R.id.commentLayout).startAnimation(animation);
            } else {
                new FeedbackSendTask(this, s).execute(new Void[0]);
            }
        }
    }
}
