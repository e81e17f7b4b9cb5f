/*
 * Removes one entry in the background and then refreshes the activity. When showingFriends is set,
 * it deletes the session and reloads friends; otherwise it deletes the friend and reloads
 * requests. After reloading, it starts the matching session or friend sync thread.
 */
package com.kd128.driftbottle.activity;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.database.ChatDatabase;

import org.json.JSONObject;

class FriendRemoveTask extends BaseAsyncTask<Void, Void, Void> {
	final FriendActionDialogListener parentListener;
	private final JSONObject friendJson;

	FriendRemoveTask(FriendActionDialogListener friendActionDialogListener, JSONObject friendJson) {
		super();
		this.parentListener = friendActionDialogListener;
		this.friendJson = friendJson;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (parentListener.activity.showingFriends) {
			ChatDatabase.deleteSession(parentListener.activity, friendJson.optString("_id"));
		} else {
			ChatDatabase.deleteFriend(parentListener.activity, friendJson.optString("_id"));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		if (parentListener.activity.showingFriends) {
			parentListener.activity.loadFriends();
			// The sync runs on its own thread so this UI callback returns at once.
			new SessionListSyncThread(this).start();
		} else {
			parentListener.activity.loadRequests();
			new FriendListSyncThread(this).start();
		}
	}
}
