package com.kd128.driftbottle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.kd128.driftbottle.database.ChatDatabase;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.service.MessageService;
import com.kd128.stub.server.AppServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Shared test setup: the server stand-in, signed-in users, and the app's process-wide state. */
public final class AppTestSupport {
	private static AppServer server;
	private static int users;

	private AppTestSupport() {
	}

	/** Starts the server stand-in once on free loopback ports and points the app at it. */
	public static synchronized AppServer server() throws Exception {
		if (server == null) {
			server = new AppServer();
			server.start(0, 0);
		}
		ApiClient.baseUrl = server.baseUrl();
		ApiClient.wsUrl = server.wsUrl();
		return server;
	}

	/** Clears the singletons that outlive one test's application under Robolectric. */
	public static void reset() throws Exception {
		ChatDatabase.closeInstance();
		setStatic(Preferences.class, "instance", null);
		setStatic(MessageService.class, "instance", null);
		((List<?>) getStatic(MessageService.class, "listeners")).clear();
	}

	/** Registers a new user on the server stand-in and returns its answer (user_id, session_id). */
	public static JSONObject register() throws Exception {
		server();
		String email = "user" + (++users) + "." + System.nanoTime() + "@test.example";
		Preferences.getInstance().setUserId("");
		Preferences.getInstance().setSessionId("");
		JSONObject answer = ApiClient.callApi("base", "regist",
				new JSONObject().put("email", email).put("password", "secret"), null, null);
		answer.put("email", email);
		return answer;
	}

	/** Stores a user's session, name and avatar as a login and the first-run setup do. */
	public static void signIn(JSONObject user, String name) throws Exception {
		ChatDatabase.closeInstance();
		Preferences.getInstance().setUserId(user.getString("user_id"));
		Preferences.getInstance().setSessionId(user.getString("session_id"));
		Preferences.getInstance().setEmail(user.getString("email"));
		Preferences.getInstance().setName(name);
		Preferences.getInstance().setAvatar("avatar.png");
	}

	/** Creates the services the app asked to start, as the system would, and returns the last one. */
	public static MessageService startRequestedServices() {
		Application app = RuntimeEnvironment.getApplication();
		MessageService service = MessageService.getInstance();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (MessageService.class.getName().equals(intent.getComponent().getClassName())) {
				if (service == null) {
					service = Robolectric.buildService(MessageService.class, intent).create().get();
				}
				service.onStartCommand(intent, 0, 1);
			}
		}
		return service;
	}

	/** Runs the main looper until the condition holds or the time runs out. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		return condition.getAsBoolean();
	}

	/** Moves the main looper's clock forward, running what falls due. */
	public static void advance(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
