/*
 * Heartbeat tick run on the service handler. Each run first posts the next tick a minute later,
 * which keeps the chain going, then starts a BottleTimeoutTask sweep.
 */
package com.kd128.driftbottle.service;

import android.util.Log;

class HeartbeatRunnable implements Runnable {
	final MessageService service;

	HeartbeatRunnable(MessageService service) {
		this.service = service;
	}

	@Override
	public void run() {
		Log.d("MessageService", "intervel" + System.currentTimeMillis());
		this.service.scheduleHeartbeat();
		new BottleTimeoutTask(this).execute(new Void[0]);
	}
}
