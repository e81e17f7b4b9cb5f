/*
 * Runs the application-wide session sync off the calling thread. FriendRemoveTask starts it after
 * deleting a session.
 */
package com.kd128.driftbottle.activity;

import com.kd128.driftbottle.DriftBottleApplication;

class SessionListSyncThread extends Thread {
	final FriendRemoveTask task;

	SessionListSyncThread(FriendRemoveTask friendRemoveTask) {
		super();
		this.task = friendRemoveTask;
	}

	@Override
	public void run() {
		DriftBottleApplication.getInstance().syncSessions();
	}
}
