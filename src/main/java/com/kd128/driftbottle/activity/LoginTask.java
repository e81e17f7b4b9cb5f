/*
 * Signs a user in with email and password off the main thread, behind a non-cancelable progress
 * dialog. On success the background step saves the returned session id, user id, avatar and name
 * plus the entered email in Preferences, closes the chat database instance and sets the logged-in
 * flag. The UI step then picks the main screen or the setup screen and finishes the login
 * activity; failures get a toast chosen by the err code.
 */
package com.kd128.driftbottle.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.kd128.driftbottle.DriftBottleApplication;
import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.ChatDatabase;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

class LoginTask extends AsyncTask {
    final LoginActivity activity;
    String email;
    String password;
    ProgressDialog progressDialog;

    @Override
    protected Object doInBackground(Object[] params) {
        return login((Void[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showLoginResult((JSONObject)result);
    }

    public LoginTask(LoginActivity activity, String email, String password) {
        this.activity = activity;
        this.email = email;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog appears before doInBackground starts and stays up until showLoginResult
        // dismisses it.
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.waiting), true, true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected JSONObject login(Void... params) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("email", email);
            requestData.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject result = ApiClient.callApi("base", "login", requestData, null, null);
        if (ApiClient.isResponseOk(result)) {
            String userId = result.optString("user_id");
            String sessionId = result.optString("session_id");
            String avatar = result.optString("avatar");
            String name = result.optString("name");

            Preferences.getInstance().setSessionId(sessionId);
            Preferences.getInstance().setUserId(userId);
            Preferences.getInstance().setAvatar(avatar);
            Preferences.getInstance().setName(name);
            Preferences.getInstance().setEmail(email);

            ChatDatabase.closeInstance();

            Preferences.getInstance().setLoggedIn(activity, true);
        }

        return result;
    }

    protected void showLoginResult(JSONObject result) {
        try {
            // Exceptions from dismissing are ignored so the result is still handled.
            progressDialog.dismiss();
        } catch (Exception e) {
        }

        if (ApiClient.isResponseOk(result)) {
            String name = Preferences.getInstance().getName();
            String avatar = Preferences.getInstance().getAvatar();

            // Both checks read back what login just stored, so a response with a name but an empty
            // avatar string sends the user to InitialActivity to finish setup; only when both are
            // non-empty does the main screen open, with onEnterMain.
            if (name != null && !"".equals(name) && avatar != null && !avatar.equals("")) {
                Intent intent = new Intent(activity, ActivityDriftBottle.class);
                activity.startActivity(intent);

                DriftBottleApplication.getInstance().onEnterMain();
            } else {
                Intent intent = new Intent(activity, InitialActivity.class);
                activity.startActivity(intent);
            }

            // The transition is set right after startActivity and before finish so it applies to
            // this screen switch.
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            activity.finish();
        } else {
            // This relies on a failed response carrying an err value, whose string form picks the
            // toast.
            String error = result.opt("err").toString();
            // The two known codes get fixed Chinese messages, wrong password and user does not
            // exist; any other code gets the generic API error string.
            if ("PASSWORD_WRONG".equals(error))
                Toast.makeText(activity, "密码错误", Toast.LENGTH_SHORT).show();
            else if ("NO_USER".equals(error))
                Toast.makeText(activity, "用户不存在", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(activity, activity.getString(R.string.api_error), Toast.LENGTH_SHORT).show();
        }
    }
}
