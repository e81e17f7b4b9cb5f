/*
 * Asks the server to send a password-reset email for the given address, behind a non-cancelable
 * progress dialog. Unlike login and register, nothing is stored locally; the UI step only toasts
 * the outcome.
 */
package com.kd128.driftbottle.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.net.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

class PasswordResetTask extends AsyncTask {
    final LoginActivity activity;
    String email;
    ProgressDialog progressDialog;

    @Override
    protected Object doInBackground(Object[] params) {
        return requestPasswordReset((Void[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResetResult((JSONObject)result);
    }

    public PasswordResetTask(LoginActivity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.waiting), true, true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected JSONObject requestPasswordReset(Void... params) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The raw response goes straight to the UI step, which makes every decision.
        return ApiClient.callApi("base", "findpassword", requestData, null, null);
    }

    protected void showResetResult(JSONObject result) {
        try {
            // Exceptions from dismissing are ignored so the toast still shows.
            progressDialog.dismiss();
        } catch (Exception e) {
        }

        if (ApiClient.isResponseOk(result)) {
            // The success toast says, in Chinese, that an email was sent and the user should
            // follow it to recover the password.
            Toast.makeText(activity, "我们给你邮箱发送了邮件，请按照邮件提示找回密码", Toast.LENGTH_SHORT).show();
        } else {
            // Only the NO_USER code gets a specific message, that the user does not exist; other
            // codes fall back to the generic API error.
            if ("NO_USER".equals(result.opt("err").toString()))
                Toast.makeText(activity, "用户不存在", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(activity, activity.getString(R.string.api_error), Toast.LENGTH_SHORT).show();
        }
    }
}
