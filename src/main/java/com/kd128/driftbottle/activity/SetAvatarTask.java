/*
 * Uploads a new avatar image from a background thread while a modal progress dialog is shown. On
 * success the server's returned _id becomes the avatar key: the local file is moved to the
 * app-directory file for that key and the key is stored in Preferences. Back on the UI thread the
 * activity reloads the avatar, or shows the API's error text as a toast.
 */
package com.kd128.driftbottle.activity;

import android.app.ProgressDialog;
import android.widget.Toast;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;

class SetAvatarTask extends BaseAsyncTask<Void, Void, JSONObject> {
	ProgressDialog progressDialog;
	final SettingActivity activity;
	private final File avatarFile;

	SetAvatarTask(SettingActivity activity, File avatarFile) {
		this.activity = activity;
		this.avatarFile = avatarFile;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog = ProgressDialog.show(activity, "", "Saving...", true, true);
		// setCancelable(false) overrides the cancelable flag passed to show(), so the dialog
		// cannot be dismissed until the task ends.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject data = new JSONObject();
		try {
			data.put("file", avatarFile);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The file goes in the files argument of callApi, while the params object sent is empty.
		JSONObject response = ApiClient.callApi("base", "setavatar", new JSONObject(), data, null);
		if(ApiClient.isResponseOk(response)){
			String avatarKey = response.optString("_id");
			// The local file is moved to the path for the returned key, so it can later be found
			// under the same key that Preferences stores.
			avatarFile.renameTo(ApiClient.getFileInAppDir(avatarKey));
			Preferences.getInstance().setAvatar(avatarKey);
		}
		return response;
	}

	@Override
	protected void onPostExecute(JSONObject results) {
		progressDialog.dismiss();
		if(ApiClient.isResponseOk(results)){
			activity.loadAvatar();
		}else{
			Toast.makeText(activity, ApiClient.getErrorMessage(activity, results), Toast.LENGTH_SHORT).show();
		}
	}
}
