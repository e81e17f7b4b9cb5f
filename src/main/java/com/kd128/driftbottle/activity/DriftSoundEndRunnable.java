package com.kd128.driftbottle.activity;

/**
 * Restarts the sea sound, unless the music was stopped meanwhile.
 */
class DriftSoundEndRunnable implements Runnable {
	final ActivityDriftBottle activity;

	DriftSoundEndRunnable(ActivityDriftBottle activity) {
		this.activity = activity;
	}

	public void run() {
		// By the time this runs, the music may be off or the player may be gone.
		if (activity.ambientPlaying && activity.seaPlayer != null) activity.seaPlayer.start();
	}
}
