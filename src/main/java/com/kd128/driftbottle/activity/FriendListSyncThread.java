/*
 * Runs the application-wide friend sync off the calling thread. FriendRemoveTask starts it after
 * removing a friend entry.
 */
package com.kd128.driftbottle.activity;

import com.kd128.driftbottle.DriftBottleApplication;

class FriendListSyncThread extends Thread {
	final FriendRemoveTask task;

	FriendListSyncThread(FriendRemoveTask friendRemoveTask) {
		super();
		this.task = friendRemoveTask;
	}

	@Override
	public void run() {
		DriftBottleApplication.getInstance().syncFriends();
	}
}
