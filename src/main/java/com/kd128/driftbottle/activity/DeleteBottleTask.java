/*
 * Deletes one bottle from the local database by its _id off the UI thread, then asks the list
 * activity to show its thrown bottles again.
 */
package com.kd128.driftbottle.activity;

import org.json.JSONObject;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.database.ChatDatabase;

class DeleteBottleTask extends BaseAsyncTask<Void, Void, Void> {
	final BottleItemClickListener parent;
	private final JSONObject bottle;

	DeleteBottleTask(BottleItemClickListener parent, JSONObject bottle) {
		this.parent = parent;
		this.bottle = bottle;
	}

	@Override
	protected Void doInBackground(Void... params) {
		ChatDatabase.deleteBottle(parent.list, this.bottle.optString("_id"));
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		parent.list.showThrown();
	}
}
