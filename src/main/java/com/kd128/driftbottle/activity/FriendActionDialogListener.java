/*
 * Handles the item picked in a friend's action dialog. Item 0 opens a chat with that friend, and
 * item 1 starts a background FriendRemoveTask for the friend's JSON. Any other index does nothing.
 */
package com.kd128.driftbottle.activity;

import android.content.DialogInterface;

import org.json.JSONObject;

class FriendActionDialogListener implements DialogInterface.OnClickListener {
	final ActivityFriendList activity;
	private final JSONObject friendJson;

	FriendActionDialogListener(ActivityFriendList activity, JSONObject friendJson) {
		this.activity = activity;
		this.friendJson = friendJson;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			activity.openChat(friendJson);
			break;

		case 1:
			FriendRemoveTask task = new FriendRemoveTask(this, friendJson);
			task.execute(new Void[0]);
			break;
		}

	}
}
