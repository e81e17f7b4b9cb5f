/*
 * Checks which screen the splash screen hands off to, depending on what preferences hold. Each
 * test clears the process-wide state and stores a user id, session id, name and avatar as needed.
 * It then calls launch() and compares the class it returns with the expected target: login when
 * there is no session, setup when there is a session but no profile, and the beach when the
 * profile is complete.
 */
package com.kd128.driftbottle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.kd128.driftbottle.activity.ActivityDriftBottle;
import com.kd128.driftbottle.activity.ActivitySplash;
import com.kd128.driftbottle.activity.InitialActivity;
import com.kd128.driftbottle.activity.LoginActivity;
import com.kd128.driftbottle.database.Preferences;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() throws Exception {
		// Preferences and the message service are static singletons, so values stored by an
		// earlier test would otherwise change which screen is chosen.
		AppTestSupport.reset();
	}

	static String launch() {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// Runs three seconds of main-looper time so a delayed hand-off from the splash screen
		// falls due. If no activity is started in that time, getNextStartedActivity returns null
		// and the next line fails with a NullPointerException.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void withoutSessionTheLauncherReachesLogin() {
		assertEquals(LoginActivity.class.getName(), launch());
	}

	@Test
	public void withSessionButNoProfileTheLauncherReachesSetup() {
		Preferences.getInstance().setUserId("u1");
		Preferences.getInstance().setSessionId("s1");
		assertEquals(InitialActivity.class.getName(), launch());
	}

	@Test
	public void withSessionNameAndAvatarTheLauncherReachesTheBeach() {
		Preferences.getInstance().setUserId("u1");
		Preferences.getInstance().setSessionId("s1");
		Preferences.getInstance().setName("Ann");
		Preferences.getInstance().setAvatar("a.png");
		assertEquals(ActivityDriftBottle.class.getName(), launch());
	}
}
