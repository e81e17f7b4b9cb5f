/*
 * Loads another user's profile for the information screen. In the background it checks whether
 * that user is in the local friend table and fetches their session record. On the UI thread it
 * then shows the avatar, country flag, address and name, and sets the favourite and mark button
 * images. A found friend row sets the activity's flagged field, which drives both button images.
 * With no session record, nothing on screen changes.
 */
package com.kd128.driftbottle.activity;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.ChatDatabase;
import com.kd128.driftbottle.net.ApiClient;

import org.json.JSONObject;

class GuyInfoLoadTask extends BaseAsyncTask<Void, Void, JSONObject> {
	final GuyInformationActivity activity;

	GuyInfoLoadTask(GuyInformationActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject friend = ChatDatabase.getFriend(activity, activity.otherUserId);

		if (friend != null) {
			// This task only ever sets flagged to true and never clears it.
			activity.flagged = true;
		}

		return ChatDatabase.getSession(activity, activity.otherUserId);
	}

	@Override
	protected void onPostExecute(JSONObject info) {
		if (info != null) {
			activity.info = info;
			// The record and avatar URI are stored on the activity so code outside this task can
			// reach them.
			activity.imageUri = info.optString("avatar");
			String name = info.optString("name");
			String countryCode = info.optString("country_code");
			String location = info.optString("address");

			// A JSON null avatar comes back from optString as the text "null", so it falls back to
			// the flag image, just like an empty one.
			if (activity.imageUri != null && activity.imageUri.length() > 0
					&& !"null".equals(activity.imageUri)) {
				ImageView thumbView = (ImageView) activity.findViewById(R.id.item_img);
				ImageLoader.getInstance().displayImage(activity.imageUri, thumbView);
			} else {
				ImageView thumbView = (ImageView) activity.findViewById(R.id.item_img);
				ImageLoader.getInstance().displayImage(ApiClient.getFlagUrl(countryCode), thumbView);
			}

			ImageView flagView = (ImageView) activity.findViewById(R.id.flag_img);
			// The flag view shows the country flag whether or not an avatar exists.
			ImageLoader.getInstance().displayImage(ApiClient.getFlagUrl(countryCode), flagView);

			TextView locationView = (TextView) activity.findViewById(R.id.ginfo_loc);
			locationView.setText(location);

			TextView nameView = (TextView) activity.findViewById(R.id.item_name);
			nameView.setText(name);

			ImageButton toggleFriendButton = (ImageButton) activity.findViewById(R.id.btn_fav);
			// Both images follow flagged: highlighted or red for a friend, normal or white
			// otherwise.
			toggleFriendButton.setImageResource(activity.flagged ? R.drawable.ic_fav_highlight : R.drawable.ic_fav_normal);
			((ImageButton) activity.findViewById(R.id.nav_mark_inappropriate)).setImageResource(
					activity.flagged ? R.drawable.marked_red : R.drawable.marked_white);
		}
	}
}
