package com.kd128.driftbottle.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On any broadcast it is registered for, asks the activity to refresh its bottle count.
 */
class RefreshReceiver extends BroadcastReceiver {
	final ActivityDriftBottle activity;

	RefreshReceiver(ActivityDriftBottle activity) {
		this.activity = activity;
	}

	public void onReceive(Context context, Intent intent) {
		this.activity.updateBottleCount();
	}
}
