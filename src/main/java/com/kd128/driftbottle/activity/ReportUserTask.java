/*
 * Sends a report about another user to the base/report API with the report text and both user ids,
 * and shows a cancelable progress dialog meanwhile. On success the report screen closes and a
 * confirmation toast appears. Otherwise the API's error message is shown and the screen stays open
 * for another try.
 */
package com.kd128.driftbottle.activity;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.R;
import com.kd128.driftbottle.net.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

class ReportUserTask extends BaseAsyncTask<Void, Void, JSONObject> {
	final ActivityReport activity;
	ProgressDialog progressDialog;
	private final String reportText;

	ReportUserTask(ActivityReport activity, String reportText) {
		this.activity = activity;
		this.reportText = reportText;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.process_report),
				true, true);
		// Cancelling hides the dialog only; the request still runs and its result is still
		// handled.
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject postData = new JSONObject();

		try {
			postData.put("txt", reportText);
			postData.put("other_user_id", activity.otherUserId);
			postData.put("my_user_id", activity.userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ApiClient.callApi("base", "report", postData, null, null);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// The dialog may already be gone because the user cancelled it or the window closed, so
		// dismiss errors are ignored.
		try {
			progressDialog.dismiss();
		} catch (Exception ignored) {
		}

		if (ApiClient.isResponseOk(result)) {
			activity.finish();
			activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
			Toast.makeText(activity, activity.getString(R.string.report_submit), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, ApiClient.getErrorMessage(activity, result), Toast.LENGTH_SHORT).show();
		}

	}
}
