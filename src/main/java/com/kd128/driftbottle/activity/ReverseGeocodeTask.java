/*
 * Turns the map's current latitude and longitude into a readable address by calling the
 * base/geocoder API. It then shows the first result's formatted_address and swaps the progress bar
 * for the address text. The activity keeps the running task in lookupTask.
 */
package com.kd128.driftbottle.activity;

import android.view.View;
import android.widget.Toast;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.net.ApiClient;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReverseGeocodeTask extends BaseAsyncTask<Void, Void, JSONObject> {
	final GoogleLocationMapActivity mapActivity;

	ReverseGeocodeTask(GoogleLocationMapActivity mapActivity) {
		this.mapActivity = mapActivity;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("latitude", mapActivity.latitude);
			payload.put("longitude", mapActivity.longitude);
			// The device language is sent along so the address can come back in the user's
			// language.
			payload.put("language", Locale.getDefault().getLanguage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ApiClient.callApi("base", "geocoder", payload, null, null);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// A cancelled task leaves lookupTask, address and the views untouched; a completed one
		// clears lookupTask first.
		if (!isCancelled()) {
			mapActivity.lookupTask = null;

			if (ApiClient.isResponseOk(result)) {
				JSONObject address = result.optJSONObject("data");
				JSONArray results = address.optJSONArray("results");

				// An empty or absent results array sets address to null, which
				// GoogleMapSaveListener treats as no valid location.
				if (results != null && results.length() != 0) {
					address = results.optJSONObject(0);
					mapActivity.address = address.optString("formatted_address");
				} else {
					mapActivity.address = null;
				}

				mapActivity.addressView.setText(mapActivity.address);
				mapActivity.progressBar.setVisibility(View.GONE);
				mapActivity.addressView.setVisibility(View.VISIBLE);
			} else {
				// On a failed call the progress bar stays visible and address keeps its earlier
				// value.
				Toast.makeText(mapActivity.getApplicationContext(),
						ApiClient.getErrorMessage(mapActivity, result), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
