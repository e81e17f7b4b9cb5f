package com.kd128.driftbottle.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On any broadcast it is registered for, asks the activity to show the login-conflict dialog
 * without reading the intent.
 */
class LogoutReceiver extends BroadcastReceiver {
	final ActivityDriftBottle activity;

	LogoutReceiver(ActivityDriftBottle activity) {
		this.activity = activity;
	}

	public void onReceive(Context context, Intent intent) {
		activity.showLoginConflictDialog();
	}
}
