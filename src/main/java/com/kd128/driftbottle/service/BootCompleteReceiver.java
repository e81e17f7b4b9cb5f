/*
 * Receives the device boot broadcast and forwards it to the application singleton's
 * onBootCompleted, doing nothing if that singleton is not set yet.
 */
package com.kd128.driftbottle.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kd128.driftbottle.DriftBottleApplication;

public class BootCompleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// 接收手机开机广播
		if (DriftBottleApplication.getInstance() != null) {
			DriftBottleApplication.getInstance().onBootCompleted();
		}
	}
}
