package com.kd128.driftbottle.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.net.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to send a password-reset email to the given address and reports the outcome in a
 * toast.
 */
class PasswordResetTask extends AsyncTask {
    final LoginActivity activity;
    String email;
    ProgressDialog progressDialog;

    @Override
    protected Object doInBackground(Object[] aobj) {
        return requestPasswordReset((Void[])aobj);
    }

    @Override
    protected void onPostExecute(Object obj) {
        showResetResult((JSONObject)obj);
    }

    public PasswordResetTask(LoginActivity loginactivity, String email1) {
        super();
        activity = loginactivity;
        email = email1;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Non-cancelable while the request runs, so the button cannot be pressed again during it.
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.waiting), true, true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected JSONObject requestPasswordReset(Void... avoid) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("email", email);
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }

        // No file parts and no extra arguments; only the email is sent.
        return ApiClient.callApi("base", "findpassword", requestData, null, null);
    }

    protected void showResetResult(JSONObject obj) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }

        if (ApiClient.isResponseOk(obj)) {
            Toast.makeText(activity, "我们给你邮箱发送了邮件，请按照邮件提示找回密码", Toast.LENGTH_SHORT).show();
        } else {
            // Assumes a failed response carries an "err" value; a missing one makes toString()
            // throw. NO_USER is the only error given its own message.
            if ("NO_USER".equals(obj.opt("err").toString()))
                Toast.makeText(activity, "用户不存在", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(activity, activity.getString(R.string.api_error), Toast.LENGTH_SHORT).show();
        }
    }
}
