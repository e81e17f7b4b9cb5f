/*
 * Uploads the chosen avatar file and nickname during initial profile setup, behind a progress
 * dialog. On a successful response the background step stores the returned avatar and the nickname
 * in Preferences; the UI step then opens the main drift-bottle screen, finishes the setup activity
 * and calls onEnterMain. On failure it logs the response and shows the generic API error toast.
 */
package com.kd128.driftbottle.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.DriftBottleApplication;
import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class AvatarUploadTask extends BaseAsyncTask {
    final InitialActivity activity;
    private final File avatarFile;
    private final String nickname;
    ProgressDialog progressDialog;

    AvatarUploadTask(InitialActivity activity, File avatarFile, String nickname) {
        this.activity = activity;
        this.avatarFile = avatarFile;
        this.nickname = nickname;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return uploadAvatar((Void[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showUploadResult((JSONObject)result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is made non-cancelable right after it is created, so the back key cannot
        // dismiss it while the request runs.
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.waiting), true, true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected JSONObject uploadAvatar(Void... params) {
        JSONObject postData = new JSONObject();
        JSONObject filesData = new JSONObject();

        try {
            // The file travels in its own JSON object, which callApi receives apart from the plain
            // form fields in postData.
            filesData.put("file", avatarFile);
            postData.put("name", nickname);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject result = ApiClient.callApi("base", "setavatar", postData, filesData, null);
        if (ApiClient.isResponseOk(result)) {
            String avatar = result.optString("avatar");

            Preferences.getInstance().setAvatar(avatar);
            Preferences.getInstance().setName(nickname);


            // deleteOnExit only marks the local file for removal when the virtual machine exits;
            // nothing is deleted at this point.
            avatarFile.deleteOnExit();
        }

        return result;
    }

    protected void showUploadResult(JSONObject result) {
        try {
            // Any exception from dismissing is ignored so the result handling below still runs.
            progressDialog.dismiss();
        } catch (Exception e) {}

        if (ApiClient.isResponseOk(result)) {
            Intent intent = new Intent(activity, ActivityDriftBottle.class);
            activity.startActivity(intent);
            activity.finish();

            DriftBottleApplication.getInstance().onEnterMain();
        } else {
            Log.e("InitialAcivity", "ERR|" + result);
            Toast.makeText(activity, activity.getString(R.string.api_error), Toast.LENGTH_SHORT).show();
        }
    }
}
