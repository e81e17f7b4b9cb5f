package com.kd128.driftbottle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.kd128.driftbottle.database.ChatDatabase;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.service.MessageService;
import com.kd128.stub.server.AppServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Shared test setup: the server stand-in, signed-in users, and the app's process-wide state. */
public final class AppTestSupport {
	private static AppServer server;
	/**
	 * Counts registrations; with nanoTime it keeps every email unique within a run.
	 */
	private static int users;

	private AppTestSupport() {
	}

	/** Starts the server stand-in once on free loopback ports and points the app at it. */
	public static synchronized AppServer server() throws Exception {
		if (server == null) {
			server = new AppServer();
			// Port 0 lets the system pick free loopback ports.
			server.start(0, 0);
		}
		ApiClient.baseUrl = server.baseUrl();
		ApiClient.wsUrl = server.wsUrl();
		return server;
	}

	/** Clears the singletons that outlive one test's application under Robolectric. */
	public static void reset() throws Exception {
		// the last test's service would otherwise keep its socket, and reconnect it, into this test
		if (MessageService.getInstance() != null)
			MessageService.getInstance().disconnect();
		// Closed and dropped so the next getInstance builds new ones for this test's application;
		// listeners left from earlier tests would also get this test's messages.
		ChatDatabase.closeInstance();
		setStatic(Preferences.class, "instance", null);
		setStatic(MessageService.class, "instance", null);
		((List<?>) getStatic(MessageService.class, "listeners")).clear();
	}

	/** Registers a new user on the server stand-in and returns its answer (user_id, session_id). */
	public static JSONObject register() throws Exception {
		server();
		String email = "user" + (++users) + "." + System.nanoTime() + "@test.example";
		// The request is made with no stored user or session, as on a fresh install.
		Preferences.getInstance().setUserId("");
		Preferences.getInstance().setSessionId("");
		JSONObject answer = ApiClient.callApi("base", "regist",
				new JSONObject().put("email", email).put("password", "secret"), null, null);
		// Added so callers have the address together with the server's answer.
		answer.put("email", email);
		return answer;
	}

	/** Stores a user's session, name and avatar as a login and the first-run setup do. */
	public static void signIn(JSONObject user, String name) throws Exception {
		// Closed first, so the database is opened again after the new ids are stored.
		ChatDatabase.closeInstance();
		Preferences.getInstance().setUserId(user.getString("user_id"));
		Preferences.getInstance().setSessionId(user.getString("session_id"));
		Preferences.getInstance().setEmail(user.getString("email"));
		Preferences.getInstance().setName(name);
		// A non-empty avatar; callers that want none set it back to "".
		Preferences.getInstance().setAvatar("avatar.png");
	}

	/** Creates the services the app asked to start, as the system would, and returns the last one. */
	public static MessageService startRequestedServices() {
		Application app = RuntimeEnvironment.getApplication();
		MessageService service = MessageService.getInstance();
		Intent intent;
		// Drains every start request; later ones go to the same instance, as with a running
		// service.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (MessageService.class.getName().equals(intent.getComponent().getClassName())) {
				if (service == null) {
					service = Robolectric.buildService(MessageService.class, intent).create().get();
				}
				// Each intent is delivered with start id 1.
				service.onStartCommand(intent, 0, 1);
			}
		}
		return service;
	}

	/** Runs the main looper until the condition holds or the time runs out. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Runs posted main-thread work before each check; the sleep lets socket and pool
			// threads progress.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		// One last check, so a condition met during the final sleep still counts.
		ShadowLooper.idleMainLooper();
		return condition.getAsBoolean();
	}

	/** Moves the main looper's clock forward, running what falls due. */
	public static void advance(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** The first row the query finds, as a message, or null. */
	public static JSONObject row(String sql, String... args) {
		try (Cursor c = ChatDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args)) {
			// Only the first row is read.
			return c.moveToNext() ? ChatDatabase.messageFromCursor(c) : null;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static int count(String sql, String... args) {
		try (Cursor c = ChatDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args)) {
			return c.getCount();
		}
	}

	/** Another user's own socket to the server stand-in: acks frames with seq and collects all it gets. */
	public static class Peer extends WebSocketClient {
		public final List<JSONObject> got = new ArrayList<>();
		/**
		 * Starts at 0, so the first frame sent has seq 1.
		 */
		long seq;

		public Peer(JSONObject user) throws Exception {
			// The ids go in the handshake headers, as the app's socket sends them.
			super(URI.create(ApiClient.wsUrl), Map.of("user_id", user.getString("user_id"), "session_id", user.getString("session_id")));
			assertTrue(connectBlocking(10, TimeUnit.SECONDS));
		}

		@Override
		public void onOpen(ServerHandshake h) {
		}

		@Override
		public void onMessage(String text) {
			try {
				JSONObject f = new JSONObject(text);
				// Every frame with a seq is acked back with that number.
				if (f.has("seq"))
					send(new JSONObject().put("ack", f.get("seq")).toString());
				// onMessage runs on the socket's thread while next reads from the test thread.
				synchronized (got) {
					got.add(f);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception e) {
		}

		/** Sends a frame and waits for the server's ack. */
		public void send(String fun, String to, JSONObject f) throws Exception {
			// Kept in a local for the lambda; the ack frame is then taken out of got.
			long s = ++seq;
			send(f.put("_id", UUID.randomUUID().toString()).put("fun", fun).put("to", to).put("seq", s).toString());
			next(x -> x.optLong("ack", -1) == s);
		}

		public JSONObject next(String fun) throws Exception {
			return next(x -> fun.equals(x.optString("fun")));
		}

		/** Takes the first frame received that matches, waiting up to 10 s. */
		public JSONObject next(Predicate<JSONObject> p) throws Exception {
			// A one-slot array, because the lambda cannot assign a local.
			JSONObject[] f = new JSONObject[1];
			assertTrue("frame not received", waitFor(() -> {
				synchronized (got) {
					// The matched frame is removed, so a later next never returns it again.
					for (JSONObject x : got)
						if (p.test(x) && got.remove(f[0] = x))
							return true;
				}
				return false;
			}, 10000));
			return f[0];
		}
	}

	/** The system's media store ("media"): starting a camera request scans its file output, which keeps its file uri here. */
	public static class MediaStore extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle found = new Bundle();
			// Hands the path back as a file uri.
			found.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return found;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	/** Reads an instance field the test cannot reach otherwise. */
	static Object field(Object owner, String name) {
		try {
			// Looks only at the owner's own class, not its superclasses.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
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
