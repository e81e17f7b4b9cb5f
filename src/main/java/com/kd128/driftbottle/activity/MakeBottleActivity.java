/*
 * Lets the user compose a bottle either as a finger drawing or as text, switched by the title
 * keyboard button, then packs it into two JSON objects and hands them, with the drawing, to
 * PublishBottleTask. The active mode is read from the text input's visibility, so the toggle and
 * the OK handler must keep the text input and the picture container opposite. Cancel and a
 * successful OK both close the activity, while a failed empty check keeps it open.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.widget.FingerPictureView;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeBottleActivity extends Activity implements View.OnClickListener {
	TextView titleView;
	EditText textInput;
	FingerPictureView drawView;
	View pictureContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_bottle);

		textInput = (EditText) findViewById(R.id.message_text);

		drawView = (FingerPictureView) findViewById(R.id.draw_view);
		pictureContainer = findViewById(R.id.picture_container);

		titleView = (TextView) findViewById(R.id.titlebar_text);
		findViewById(R.id.bottle_cancel_button).setOnClickListener(this);
		findViewById(R.id.bottle_ok_button).setOnClickListener(this);
		findViewById(R.id.keyboard_title_button).setOnClickListener(this);

		// Makes the drawing area square, with the screen width on both sides.
		int width = getResources().getDisplayMetrics().widthPixels;
		findViewById(R.id.draw_parent).setLayoutParams(
				new LinearLayout.LayoutParams(width, width, 0));
		// Starts in drawing mode.
		textInput.setVisibility(View.GONE);
		pictureContainer.setVisibility(View.VISIBLE);
		titleView.setText(getResources().getString(R.string.draw_your_bottle));
	}

	private void hideKeyboard() {
		View v = getCurrentFocus();
		if (v != null && v.getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void showTextInput() {
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.keyboard_title_button) {
			if (textInput.getVisibility() == View.VISIBLE) {
				hideKeyboard();
				textInput.setVisibility(View.GONE);
				pictureContainer.setVisibility(View.VISIBLE);
				titleView.setText(getResources().getString(
						R.string.draw_your_bottle));
			} else {
				showTextInput();
				textInput.setVisibility(View.VISIBLE);
				pictureContainer.setVisibility(View.GONE);
				titleView.setText(getResources().getString(
						R.string.write_your_bottle));
			}
		} else {
			if (v.getId() == R.id.bottle_ok_button) {
				String content = textInput.getText().toString();
				// The drawing is serialised even in text mode, because image is passed to the task
				// either way.
				JSONObject image = drawView.toJson();
				String fileName = UUID.randomUUID().toString() + ".json.zip";
				String type = textInput.getVisibility() == View.VISIBLE ? "txt"
						: "jsonpicture";

				// Example: in text mode with content "  ", trim leaves length 0, so the toast
				// shows and the activity stays open. In drawing mode an empty points array does
				// the same.
				if (textInput.getVisibility() == View.VISIBLE
						&& content.trim().length() == 0) {
					Toast.makeText(this,
							getResources().getString(R.string.input_bottle_message),
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (pictureContainer.getVisibility() == View.VISIBLE
						&& image.optJSONArray("points").length() == 0) {
					Toast.makeText(this,
							getResources().getString(R.string.input_bottle_message),
							Toast.LENGTH_SHORT).show();
					return;
				}

				JSONObject message;
				try {
					message = new JSONObject();
					// One id serves as the message id, the bottle_id and the bottle's own _id,
					// which ties the two objects together.
					String message_id = UUID.randomUUID().toString();
					message.put("_id", message_id);
					message.put("ct", System.currentTimeMillis());
					message.put("fun", "bottle_throw");
					message.put("from", Preferences.getInstance().getUserId());
					message.put("to", "50000");
					message.put("bottle_id", message_id);
					message.put("msg_t", type);
					// Text bottles carry their content inline, while drawings carry only the
					// generated .json.zip file name.
					message.put("msg_c", type.equals("txt") ? content : fileName);

					JSONObject bottle = new JSONObject();
					bottle.put("_id", message_id);
					bottle.put("ct", System.currentTimeMillis());
					bottle.put("throwed_by", Preferences.getInstance().getUserId());
					bottle.put("msg_t", type);
					bottle.put("msg_c", type.equals("txt") ? content : fileName);

					PublishBottleTask task = new PublishBottleTask(this, type,
							fileName, image, bottle, message);
					task.executeTask(new Void[0]);


				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached even when building the JSON threw, so the caller sees RESULT_OK in that
				// case too.
				setResult(RESULT_OK, null);
			}
			finish();
		}

	}


}
