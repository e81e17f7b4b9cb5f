/*
 * Picks the first screen after the splash from stored preferences. With no session id it goes to
 * login. A session without both a name and an avatar goes to initial setup, and a complete profile
 * goes to the main bottle screen.
 */
package com.kd128.driftbottle.activity;

import android.content.Intent;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.Preferences;

class SplashRouteRunnable implements Runnable {
	final ActivitySplash splash;

	SplashRouteRunnable(ActivitySplash splash) {
		this.splash = splash;
	}

	@Override
	public void run() {
		Intent in;
		String sessionId = Preferences.getInstance().getSessionId();
		String name = Preferences.getInstance().getName();
		String avatar = Preferences.getInstance().getAvatar();

		if ((sessionId == null) || (sessionId.length() == 0)) {
			in = new Intent(this.splash, LoginActivity.class);
			this.splash.startActivity(in);
		} else if ((name == null) || ("".equals(name)) || (avatar == null)
				|| (avatar.equals(""))) {
			in = new Intent(this.splash, InitialActivity.class);
			this.splash.startActivity(in);
		} else {
			in = new Intent(this.splash, ActivityDriftBottle.class);
			this.splash.startActivity(in);
		}

		// The transition is set after startActivity so it applies to this switch. finish removes
		// the splash, so going back skips it.
		this.splash.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		this.splash.finish();
	}
}
