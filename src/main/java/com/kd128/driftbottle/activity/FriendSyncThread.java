/*
 * Writes one friend's JSON as a session record in the chat database on a separate thread, so the
 * caller does not wait for the disk write.
 */
package com.kd128.driftbottle.activity;

import com.kd128.driftbottle.database.ChatDatabase;

import org.json.JSONObject;

class FriendSyncThread extends Thread {
	final ActivityFriendList activity;
	private final JSONObject friendJson;

	FriendSyncThread(ActivityFriendList activity, JSONObject friend) {
		this.activity = activity;
		this.friendJson = friend;
	}

	@Override
	public void run() {
		ChatDatabase.saveSession(activity, friendJson);
	}
}
