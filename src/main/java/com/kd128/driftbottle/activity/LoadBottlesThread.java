package com.kd128.driftbottle.activity;

/**
 * Prepares the drift folder off the main thread, then shows the beach count.
 */
class LoadBottlesThread extends Thread {
	final ActivityDriftBottle activity;

	LoadBottlesThread(ActivityDriftBottle activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.createDriftFolder();
		// The count changes views, so it is posted to the main thread once the folder exists.
		activity.runOnUiThread(activity::updateBottleCount);
	}
}
