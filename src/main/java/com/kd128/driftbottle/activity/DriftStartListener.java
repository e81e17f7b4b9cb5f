package com.kd128.driftbottle.activity;

import com.kd128.driftbottle.widget.AnimationSprite;
import com.kd128.driftbottle.widget.AnimationView;
import com.kd128.driftbottle.widget.FrameCallback;

/**
 * Throws the big bottle sprite out to sea: it rises, shrinks and spins for DURATION ms, then
 * hides and the drift is over.
 */
class DriftStartListener implements FrameCallback {
	static final long DURATION = 1500;
	final ActivityDriftBottle activity;
	/**
	 * -1 means the first frame has not run yet.
	 */
	long time = -1;

	DriftStartListener(ActivityDriftBottle activity) {
		this.activity = activity;
	}

	public boolean onFrame(AnimationView view, long elapsed) {
		AnimationSprite bottle = (AnimationSprite) view.bottles.get(0);
		// The first frame shows the bottle and starts the sound. Its elapsed time is not counted.
		if (time < 0) {
			time = 0;
			bottle.visible = true;
			if (activity.bottlePlayer != null) activity.bottlePlayer.start();
		} else {
			time += elapsed;
		}
		if (time >= DURATION) {
			bottle.visible = false;
			activity.driftPending = false;
			// Returning false ends the frame callback.
			return false;
		}
		// t runs from 0 to 1. At t = 0.5 the pivot is at 40% of the height, the scale is 0.6 and
		// the bottle has turned 360 degrees.
		float t = (float) time / DURATION;
		bottle.pivotX = view.getWidth() / 2f;
		bottle.pivotY = view.getHeight() * (0.2f + 0.4f * t);
		bottle.scale = 1 - 0.8f * t;
		bottle.rotation = 720 * t;
		return true;
	}
}
