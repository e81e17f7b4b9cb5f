/*
 * Sends a new nickname to the server from a background thread while a non-cancelable progress
 * dialog is shown. Only an OK response stores the name in Preferences. The UI thread then shows
 * the stored name as the settings title, or shows the API's error text as a toast.
 */
package com.kd128.driftbottle.activity;

import android.app.ProgressDialog;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;

class SetNameTask extends BaseAsyncTask<Void, Void, JSONObject> {
	ProgressDialog progressDialog;
	final NameSaveListener parent;
	private final String name;

	SetNameTask(NameSaveListener parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog = ProgressDialog.show(parent.activity, "", "Saving...", true, true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject data = new JSONObject();
		try {
			data.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The name goes in the params argument of callApi, and no files are attached.
		JSONObject response = ApiClient.callApi("base", "setname", data, null, null);
		if(ApiClient.isResponseOk(response)){
			Preferences.getInstance().setName(name);
		}
		return response;
	}

	@Override
	protected void onPostExecute(JSONObject results) {
		progressDialog.dismiss();
		if(ApiClient.isResponseOk(results)){
			// Reads the name back from Preferences, which holds the new value here because it was
			// stored only after an OK response.
			parent.activity.titleView.setText(Preferences.getInstance().getName());
		}else{
			Toast.makeText(parent.activity, ApiClient.getErrorMessage(parent.activity, results), Toast.LENGTH_SHORT).show();
		}
	}
}
