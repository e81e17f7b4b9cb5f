/*
 * Asks the server for a drift bottle by sending a "bottle_get" message through MessageService from
 * a background thread. On an initial fetch with no free count and no money, nothing is sent and
 * the UI shows the free-limit dialog.
 */
package com.kd128.driftbottle.activity;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.service.MessageService;

import java.util.UUID;

import org.json.JSONObject;

class FetchBottleTask extends BaseAsyncTask<Void, Void, Boolean> {
	final ActivityDriftBottle bottle;
	private final boolean initialFetch;

	FetchBottleTask(ActivityDriftBottle activity, boolean initialFetch) {
		this.bottle = activity;
		this.initialFetch = initialFetch;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			
			// Called on every run, including non-initial fetches, before any check, so each run
			// consumes a free count.
			int freeTimes = Preferences.getInstance().consumeFreeCount();
			
			if ((this.initialFetch) && (freeTimes <= 0) && (Preferences.getInstance().getMoney() <= 0)) {
				return Boolean.valueOf(false);
			}
			
			JSONObject data = new JSONObject();
			// Each request gets a fresh random message id, and ct is the send time in
			// milliseconds.
			data.put("_id", UUID.randomUUID().toString());
			data.put("ct", System.currentTimeMillis());
			data.put("fun", "bottle_get");
			data.put("from", Preferences.getInstance().getUserId());
			data.put("to", "50000");

			// No free fetch left: the request carries a random msg_c
			if ((this.initialFetch) && (freeTimes <= 0)) {
				data.put("msg_c", UUID.randomUUID().toString());
			}

			MessageService.getInstance().send(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Boolean.valueOf(true);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!result.booleanValue())
			this.bottle.showFreeLimitDialog();
	}

}
