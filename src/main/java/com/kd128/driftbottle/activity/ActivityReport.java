/*
 * Collects a written report about another user and hands it to ReportUserTask. onCreate reads the
 * other user's id from the launching intent and the current user's id from Preferences. onClick
 * then either closes the screen or checks the message and starts the task.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.Preferences;

public class ActivityReport extends Activity implements OnClickListener {
	
	/**
	 * ID of the primary user
	 */
	String userId;
	
	/**
	 * ID of the other user
	 */
	String otherUserId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launching intent must carry extras with "other_user_id"; getExtras() returns null
		// when none were added, so this line throws without them.
		otherUserId = this.getIntent().getExtras().getString("other_user_id");
		userId = Preferences.getInstance().getUserId();

		setContentView(R.layout.activity_report);
		
		this.findViewById(R.id.nav_back).setOnClickListener(this);
		this.findViewById(R.id.nav_ok).setOnClickListener(this);
	}
	
	private void hideKeyboard()
	{
        View view = this.getCurrentFocus();
        if (view != null && view.getWindowToken() != null) {
        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}
	
	@Override
	public void onClick(View v) {
		// The soft keyboard is dismissed on every click, so it does not stay up after finish or
		// over the shake animation.
		hideKeyboard();
		if (v.getId() == R.id.nav_back) {
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
		else
		if (v.getId() == R.id.nav_ok) {
			// get message content
			EditText messageText = (EditText)this.findViewById(R.id.message);
			String message = messageText.getEditableText().toString();
			// Trimming means a message of only spaces or line breaks, such as "   ", counts as
			// empty and is not sent.
			if (message.trim().length() == 0) {
				// empty message: shake the panel
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
				this.findViewById(R.id.panel).startAnimation(animation);
			}
			else {
				// send the report
				(new ReportUserTask(this, message)).execute(new Void[] { });
			}
		}
	}
}
