/*
 * Runs one shake cue: it vibrates for 600 ms, plays the arrow animation and then asks the activity
 * to schedule the next shake.
 */
package com.kd128.driftbottle.activity;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.kd128.driftbottle.R;

class ShakeRunnable implements Runnable {
	final ActivityDriftBottle activity;

	ShakeRunnable(ActivityDriftBottle activity) {
		this.activity = activity;
	}

	public void run() {
		activity.vibrator.vibrate(600L);
		Animation loadAnimation = AnimationUtils.loadAnimation(activity, R.anim.arrow);
		activity.findViewById(R.id.arrow).startAnimation(loadAnimation);
		// Asks the activity to schedule the next shake once this cue has run.
		activity.scheduleShake(true);
	}
}
