/*
 * Runs the app under Robolectric against an in-process AppServer. The server starts first and
 * ApiClient's static URLs are pointed at it, so the screens built afterwards send their requests
 * there. Each later screen is the activity that the previous one asked to start, built from that
 * intent, so the order of screens follows the app's own navigation.
 */
package com.kd128.driftbottle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.kd128.driftbottle.activity.ActivitySplash;
import com.kd128.driftbottle.activity.InitialActivity;
import com.kd128.driftbottle.activity.LoginActivity;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.stub.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's start command (mvn test -Dtest=StartApp): the server stand-in, then the app from
 * its launcher as a device starts it, printing each screen it reaches. With -Dregister=EMAIL
 * (-Dname=NAME) it registers on the login screen and goes through the first-run setup.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Gives every media source a 1000 ms duration and no preparation delay, so players created
		// by the screens can prepare under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		int port = Integer.getInteger("server.port", 0);
		AppServer server = new AppServer();
		// With port 0 the system picks free ports for both HTTP and WebSocket; with
		// -Dserver.port=8080 and no server.wsport, the socket listens on 8081.
		server.start(port, port == 0 ? 0 : Integer.getInteger("server.wsport", port + 1));
		// Set before any activity is built, so the app's first request already goes to this
		// server.
		ApiClient.baseUrl = server.baseUrl();
		ApiClient.wsUrl = server.wsUrl();
		System.out.println("server stand-in: " + ApiClient.baseUrl + " " + ApiClient.wsUrl);

		Activity screen = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		print(screen);
		// Runs what the splash screen scheduled within 2.5 s, so that it can start its next screen
		// before next() waits for it.
		AppTestSupport.advance(2500);
		screen = next(screen);
		String email = System.getProperty("register");
		if (email != null && screen instanceof LoginActivity) {
			((EditText) screen.findViewById(R.id.login_reg_email_input)).setText(email);
			((EditText) screen.findViewById(R.id.login_reg_pwd_input)).setText("secret");
			screen.findViewById(R.id.login_regist).performClick();
			screen = next(screen);
		}
		// The nickname falls back to Sailor when -Dname is not given.
		if (email != null && screen instanceof InitialActivity) {
			AccountJobsTest.pickAvatar((InitialActivity) screen);
			((EditText) screen.findViewById(R.id.nickname_edittext)).setText(System.getProperty("name", "Sailor"));
			screen.findViewById(R.id.next_layout_button).performClick();
			screen = next(screen);
		}
		AppTestSupport.startRequestedServices();
		server.stop();
	}

	/** Starts and prints the screen that the given one opened. */
	static Activity next(Activity from) throws Exception {
		// Polls for up to 10 s for a started activity, then builds the class named in that intent
		// with the intent itself, so its extras reach the new screen.
		AppTestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
		Intent intent = shadowOf(from).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		print(screen);
		return screen;
	}

	static void print(Activity screen) {
		System.out.println("screen: " + screen.getClass().getSimpleName());
	}
}
