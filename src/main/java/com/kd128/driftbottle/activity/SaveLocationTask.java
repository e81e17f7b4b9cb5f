/*
 * Stores the saved map coordinates in preferences off the UI thread.
 */
package com.kd128.driftbottle.activity;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.database.Preferences;

class SaveLocationTask extends BaseAsyncTask<Void, Void, Void> {
	final GoogleMapSaveListener parent;

	SaveLocationTask(GoogleMapSaveListener parent) {
		this.parent = parent;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Preferences takes floats, so the double coordinates keep only about seven significant
		// digits.
		Preferences.getInstance().setLatitude((float) parent.mapActivity.latitude);
		Preferences.getInstance().setLongitude((float) parent.mapActivity.longitude);
		return null;
	}

}
