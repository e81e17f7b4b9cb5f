/*
 * Sends a feedback text to the server in the background while a cancellable progress dialog is
 * shown. onPreExecute opens the dialog, and sendFeedback wraps the text in a txt field and calls
 * the base/feedback API. onFeedbackResult then closes the dialog. On success it finishes the
 * feedback screen with a slide animation and a thanks toast; otherwise it shows the error message
 * taken from the response.
 */
package com.kd128.driftbottle.activity;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.R;
import com.kd128.driftbottle.net.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

class FeedbackSendTask extends BaseAsyncTask {
    ProgressDialog progressDialog;
    final ActivityFeedback feedback;

    FeedbackSendTask(ActivityFeedback activity, String msg) {
        this.feedback = activity;
        text = msg;
    }

    private final String text;

    @Override
    protected Object doInBackground(Object... params) {
        return sendFeedback((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onFeedbackResult((JSONObject) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Passing true for cancelable lets the user dismiss the dialog with the back key.
        progressDialog = ProgressDialog.show(feedback,
                "", feedback.getString(R.string.sending), true, true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    protected JSONObject sendFeedback(Void... none) {
        JSONObject data = new JSONObject();
        try {
            // A failure here is only logged, and the API is then called with an empty data object.
            data.put("txt", text);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return ApiClient.callApi("base", "feedback", data, null,
                null);
    }

    protected void onFeedbackResult(JSONObject result) {
        try {
            // Any exception from dismissing the dialog is swallowed, so the result is still
            // handled even if the dialog can no longer be dismissed.
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        // The screen only closes on success; on failure it stays open so the text can be sent
        // again.
        if (ApiClient.isResponseOk(result)) {
            feedback.finish();
            feedback.overridePendingTransition(R.anim.slide_left_in,
                    R.anim.slide_right_out);
            Toast.makeText(feedback, feedback.getString(R.string.thanks_feedback), Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(feedback,
                    ApiClient.getErrorMessage(feedback, result),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
