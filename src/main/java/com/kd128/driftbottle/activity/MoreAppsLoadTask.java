/*
 * Fetches the more-apps list from the base/moreapps API in the background, using the application's
 * base parameters. It then hands the list to the activity and refreshes the adapter.
 */
package com.kd128.driftbottle.activity;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.DriftBottleApplication;
import com.kd128.driftbottle.net.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class MoreAppsLoadTask extends BaseAsyncTask<Void, Void, List> {
	final ActivityMoreApps activity;

	MoreAppsLoadTask(ActivityMoreApps activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected List doInBackground(Void... params) {
		List list = new ArrayList();
		JSONObject data = ApiClient.callApi("base", "moreapps", DriftBottleApplication.getInstance().getBaseParams(), null, null);

		// A failed response still returns the empty list, so the screen is cleared rather than
		// left with old entries.
		if (ApiClient.isResponseOk(data)) {
			JSONArray array = data.optJSONArray("list");

			// A response without a "list" array gives an empty list too.
			for (int i = 0; array != null && i < array.length(); ++i) {
				list.add(array.optJSONObject(i));
			}
		}

		return list;
	}

	@Override
	protected void onPostExecute(List list) {
		// onPostExecute replaces the list in place, so the adapter picks it up on the refresh.
		activity.appList = list;
		activity.appAdapter.notifyDataSetChanged();
	}

}
