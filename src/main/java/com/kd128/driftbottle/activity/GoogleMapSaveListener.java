/*
 * Returns the chosen map location to the caller as a JSON string in the "location" extra with
 * RESULT_OK. It then closes the map and stores the coordinates in preferences in the background.
 * While no address is resolved, it only shows an invalid-location toast and the map stays open.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.kd128.driftbottle.R;

import org.json.JSONException;
import org.json.JSONObject;

class GoogleMapSaveListener implements View.OnClickListener {
	final GoogleLocationMapActivity mapActivity;

	GoogleMapSaveListener(GoogleLocationMapActivity mapActivity) {
		super();
		this.mapActivity = mapActivity;
	}

	@Override
	public void onClick(View v) {
		// ReverseGeocodeTask sets address, and leaves it null when the lookup found no result.
		if (mapActivity.address == null) {
			Toast.makeText(mapActivity,
					mapActivity.getResources().getString(R.string.invalid_loc),
					Toast.LENGTH_SHORT).show();
		} else {
			JSONObject loc = new JSONObject();
			try {
				loc.put("latitude", mapActivity.latitude);
				loc.put("longitude", mapActivity.longitude);
				loc.put("address", mapActivity.address);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent returnIntent = new Intent();
			returnIntent.putExtra("location", loc.toString());
			mapActivity.setResult(Activity.RESULT_OK, returnIntent);
			mapActivity.finish();
			mapActivity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
			// The save task runs after finish and reads the coordinates through this listener's
			// mapActivity reference.
			new SaveLocationTask(this).execute(new Void[0]);
		}
	}
}
