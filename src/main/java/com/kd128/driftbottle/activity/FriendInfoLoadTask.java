/*
 * Loads the chat friend's user info in the background behind a cancellable loading dialog. It then
 * copies the name and avatar into the chat activity, sets the title text and refreshes the message
 * list, so friend rows pick up the new avatar. If the task was cancelled, the chat screen is
 * closed instead.
 */
package com.kd128.driftbottle.activity;

import android.app.ProgressDialog;
import android.widget.TextView;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.DriftBottleApplication;
import com.kd128.driftbottle.R;

import org.json.JSONObject;

class FriendInfoLoadTask extends BaseAsyncTask {
    ProgressDialog progressDialog;
    final ActivityFriendChat chat;

    FriendInfoLoadTask(ActivityFriendChat activity) {
        this.chat = activity;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return loadFriendInfo((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onFriendInfoLoaded((JSONObject) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(chat,
                "", chat.getString(R.string.loading), true, true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    protected JSONObject loadFriendInfo(Void... none) {
        return DriftBottleApplication.getInstance().getUserInfo(chat.friendId);
    }

    protected void onFriendInfoLoaded(JSONObject info) {
        progressDialog.dismiss();
        if (isCancelled()) {
            chat.finish();
            chat.overridePendingTransition(R.anim.slide_left_in,
                    R.anim.slide_right_out);
        } else if (info != null) {
            chat.friendName = info.optString("name");
            chat.friendAvatar = info.optString("avatar");
            ((TextView) chat.findViewById(R.id.chat_name))
                    .setText(chat.friendName);
            // The adapter reads friendAvatar on every getView call, so this refresh redraws friend
            // rows with the loaded avatar.
            chat.chatAdapter.notifyDataSetChanged();
        }
    }
}
