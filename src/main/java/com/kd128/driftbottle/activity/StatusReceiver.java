package com.kd128.driftbottle.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the network state display on every broadcast it receives.
 */
class StatusReceiver extends BroadcastReceiver {
	final ActivityDriftBottle activity;

	StatusReceiver(ActivityDriftBottle activity) {
		this.activity = activity;
	}

	public void onReceive(Context context, Intent intent) {
		activity.updateNetworkState();
	}

}
