/*
 * When run, asks the activity for a bottle drift, passing the active flag fixed at construction.
 */
package com.kd128.driftbottle.activity;

class ScheduledShakeRunnable implements Runnable {
	final ActivityDriftBottle activity;
	final boolean active;

	ScheduledShakeRunnable(ActivityDriftBottle activity, boolean active) {
		this.activity = activity;
		this.active = active;
	}

	public void run() {
		activity.requestBottleDrift(active);
	}
}
