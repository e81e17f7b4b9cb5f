/*
 * Creates an account from email and password off the main thread, behind a non-cancelable progress
 * dialog. A successful response is handled like a login: the returned session id, user id, avatar
 * and name plus the entered email go into Preferences, the chat database instance is closed and
 * the logged-in flag is set.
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

class RegisterTask extends AsyncTask {
    final LoginActivity activity;
    String email;
    String password;
    ProgressDialog progressDialog;

    @Override
    protected Object doInBackground(Object[] params) {
        return register((Void[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showRegisterResult((JSONObject)result);
    }

    public RegisterTask(LoginActivity activity, String email, String password) {
        this.activity = activity;
        this.email = email;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.waiting), true, true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected JSONObject register(Void... params) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("email", email);
            requestData.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject result = ApiClient.callApi("base", "regist", requestData, null, null);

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

            // Closed only after the new account's ids are saved, and before the logged-in flag is
            // set.
            ChatDatabase.closeInstance();

            Preferences.getInstance().setLoggedIn(activity, true);
        }

        return result;
    }

    protected void showRegisterResult(JSONObject result) {
        try {
            // Any exception from dismiss is ignored so the result is still processed.
            progressDialog.dismiss();
        } catch (Exception e) {
        }

        if (ApiClient.isResponseOk(result)) {
            String name = Preferences.getInstance().getName();
            String avatar = Preferences.getInstance().getAvatar();

            // Same completeness test as login: an empty name or avatar sends the user to
            // InitialActivity to set them up, otherwise straight to the main screen, which also
            // triggers onEnterMain.
            if (name != null && !"".equals(name) && avatar != null && !avatar.equals("")) {
                Intent intent = new Intent(activity, ActivityDriftBottle.class);
                activity.startActivity(intent);

                DriftBottleApplication.getInstance().onEnterMain();
            } else {
                Intent intent = new Intent(activity, InitialActivity.class);
                activity.startActivity(intent);
            }

            // Set right after startActivity so the slide animation applies to this switch; finish
            // then takes the login screen off the back stack.
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            activity.finish();
        } else {
            // Only USER_EXISTS gets its own message, telling the user in Chinese that the account
            // already exists and to log in; any other code shows the generic API error.
            if ("USER_EXISTS".equals(result.opt("err").toString()))
                Toast.makeText(activity, "用户已经存在，请登陆", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(activity, activity.getString(R.string.api_error), Toast.LENGTH_SHORT).show();
        }
    }
}
