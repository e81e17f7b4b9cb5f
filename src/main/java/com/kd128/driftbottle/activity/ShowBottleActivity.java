/*
 * Shows a picked-up bottle, passed as a JSON string in the "message" extra, with its text or
 * drawing and the sender's avatar, name and address. The user can keep the bottle or throw it
 * back. Keeping builds three JSON objects (a pick notice, a message to the thrower and a local
 * bottle record) and passes them to SaveBottleTask. Throwing back runs SendBottleTask. Either
 * choice returns the thrower's id in the result intent and closes the activity, and the back key
 * does nothing, so one of the two buttons must be used.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowBottleActivity extends Activity implements View.OnClickListener {
	JSONObject bottle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_bottle);

		findViewById(R.id.bottle_cancel_button).setOnClickListener(this);

		findViewById(R.id.bottle_ok_button).setOnClickListener(this);

		int width = getResources().getDisplayMetrics().widthPixels;
		// A one-pixel divider as wide as the screen.
		findViewById(R.id.line).setLayoutParams(
				new LinearLayout.LayoutParams(width, 1));

		findViewById(R.id.draw_parent).setLayoutParams(
				new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT, 0));

		try {
			// An unparsable extra closes the activity at once, before any view is filled.
			bottle = new JSONObject(getIntent().getExtras()
					.getString("message"));
		} catch (JSONException e1) {
			e1.printStackTrace();

			this.finish();
			return;
		}

		String msg_t = bottle.optString("msg_t");
		String msg_c = bottle.optString("msg_c");

		TextView textView = (TextView) findViewById(R.id.bottle_text);
		ImageView imageView = (ImageView) findViewById(R.id.bottle_picture);
		// Only "jsonpicture" switches to the image view; any other type, including a missing one,
		// is shown as text.
		if ("jsonpicture".equals(msg_t)) {
			imageView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			// A placeholder shown until the loader replaces it with the resolved drawing URL.
			imageView.setImageResource(R.drawable.default_bottle_red);
			ImageLoader.getInstance().displayImage(
					ApiClient.resolveUrl(msg_c), imageView);
		} else {
			textView.setText(msg_c);
		}

		String url = bottle.optString("avatar");
		String nickname = bottle.optString("name");
		String region = bottle.optString("country_code");
		String location = bottle.optString("address");
		ImageView iv = (ImageView) findViewById(R.id.image_avatar);
		iv.setImageResource(R.drawable.user_picture);
		// The literal string "null" counts as no avatar. Without an avatar the country flag is
		// used, with the code lowercased first, so "US" becomes "us". With neither, the default
		// picture stays.
		if (url != null && url.length() > 0 && !"null".equals(url)) {
			ImageLoader.getInstance().displayImage(url, iv);
		} else if (region != null && region.length() > 0) {

			ImageLoader.getInstance().displayImage(
					ApiClient.getFlagUrl(region.toLowerCase()),
					iv);
		}

		((TextView) findViewById(R.id.nickname_edittext)).setText(nickname);
		((TextView) findViewById(R.id.city_text)).setText(location);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Built for both buttons, so the caller learns the thrower's id whether the bottle was
		// kept or returned.
		Intent intent = new Intent();
		intent.putExtra("other_user_id", bottle.optString("throwed_by"));
		if (v.getId() == R.id.bottle_ok_button) {
			JSONObject message;
			try {
				// A pick notice addressed to "50000", the same recipient the throw uses, carrying
				// only the bottle id.
				message = new JSONObject();
				message.put("_id", UUID.randomUUID().toString());
				message.put("ct", System.currentTimeMillis());

				message.put("to", "50000");
				message.put("fun", "bottle_pick");
				message.put("bottle_id", bottle.optString("bottle_id"));

				// A separate copy for the thrower, with its own id and the bottle's content.
				JSONObject send = new JSONObject();
				send.put("_id", UUID.randomUUID().toString());
				send.put("ct", System.currentTimeMillis());

				send.put("to", bottle.optString("throwed_by"));
				send.put("fun", "bottle_pick");
				send.put("bottle_id", bottle.optString("bottle_id"));
				send.put("msg_t", bottle.optString("msg_t"));
				send.put("msg_c", bottle.optString("msg_c"));

				String throwed_by = bottle.optString("throwed_by");
				String avatar = bottle.optString("avatar");
				String name = bottle.optString("name");
				String country_code = bottle.optString("country_code");
				String address = bottle.optString("address");
				long versionCode = bottle.optLong("versionCode");

				// A local record keyed by the bottle id, adding who picked it and when, plus the
				// sender details shown on screen.
				JSONObject m = new JSONObject();
				m.put("_id", bottle.optString("bottle_id"));
				m.put("ct", System.currentTimeMillis());
				m.put("throwed_by", throwed_by);

				m.put("picked_by", Preferences.getInstance().getUserId());
				m.put("picked_time", System.currentTimeMillis());

				m.put("msg_t", bottle.optString("msg_t"));

				m.put("msg_c", bottle.optString("msg_c"));
				m.put("avatar", avatar);
				m.put("name", name);
				m.put("country_code", country_code);
				m.put("address", address);
				m.put("versionCode", versionCode);

				SaveBottleTask task = new SaveBottleTask(this, m, throwed_by,
						avatar, name, country_code, address, versionCode,
						message, send);
				task.executeTask(new Void[0]);


			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached even when building the JSON threw, so the result is still RESULT_OK.
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		}
		if (v.getId() == R.id.bottle_cancel_button) {

			// Throwing back needs no JSON; the task is given only this activity.
			SendBottleTask task = new SendBottleTask(this);
			task.executeTask(new Void[0]);
			this.setResult(Activity.RESULT_CANCELED, intent);
			this.finish();
		}

	}

	// The back key is swallowed; the bottle has to be picked up or thrown back.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returns false for other keys and for repeats, leaving them unhandled here.
		return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
	}

}
