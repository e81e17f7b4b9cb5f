package com.kd128.driftbottle;

import static com.kd128.driftbottle.AppTestSupport.field;
import static com.kd128.driftbottle.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.kd128.core.WebSocketClient;
import com.kd128.driftbottle.AppTestSupport.Peer;
import com.kd128.driftbottle.database.ChatDatabase;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.service.MessageListener;
import com.kd128.driftbottle.service.MessageService;
import com.kd128.stub.server.AppServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The messaging service and its socket against server stand-ins of its own (one is stopped and restarted). */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
	// never stopped: sockets of earlier tests may still reconnect to them
	static AppServer shared;
	/**
	 * Either the shared server or one a test started for itself.
	 */
	AppServer server;
	Application app;
	final List<Peer> peers = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		shared = new AppServer();
		// Port 0 lets the server choose free ports; tests read them back with getPort and
		// getWsPort.
		shared.start(0, 0);
	}

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		use(shared);
		app = RuntimeEnvironment.getApplication();
	}

	void use(AppServer server) {
		this.server = server;
		// The API and the socket both point at the same server.
		ApiClient.baseUrl = server.baseUrl();
		ApiClient.wsUrl = server.wsUrl();
	}

	@After
	public void tearDown() {
		MessageService.stop(app);
		for (Peer peer : peers)
			peer.close();
	}

	static JSONObject user() throws Exception {
		// nanoTime keeps emails unique across tests that share the server.
		String email = "svc" + System.nanoTime() + "@test.example";
		JSONObject data = new JSONObject().put("email", email).put("password", "secret");
		// The email is added to the reply so a later login can reuse it.
		return ApiClient.callApi("base", "regist", data, null, null).put("email", email);
	}

	/** The app started with the user's stored session, as after a restart. */
	static MessageService start(JSONObject user) throws Exception {
		AppTestSupport.signIn(user, "Ann");
		// With a stored session the boot hook requests the service, and the helper then starts it.
		DriftBottleApplication.getInstance().onBootCompleted();
		return AppTestSupport.startRequestedServices();
	}

	static JSONObject msg(String to, String text) throws JSONException {
		// A fresh _id for each message lets frames and acks be matched.
		return new JSONObject().put("_id", UUID.randomUUID().toString()).put("ct", System.currentTimeMillis())
				.put("fun", "msg").put("to", to).put("msg_t", "txt").put("msg_c", text);
	}

	static long delay(Object socket) {
		return (Long) field(socket, "retryDelay");
	}

	static int state(MessageService service) {
		// The tests expect 1 once connected and 3 once closed.
		return ((WebSocketClient) field(field(service, "webSocket"), "client")).getState();
	}

	static JSONObject row(String table, String id) {
		return AppTestSupport.row("select * from " + table + " where _id = ?", id);
	}

	static JSONObject find(List<JSONObject> frames, String key, Object value) {
		// The server appends frames from its own threads, so iteration holds the list's lock.
		synchronized (frames) {
			// Values are compared as text, so a long seq such as 5 matches "5".
			for (JSONObject f : frames)
				if (String.valueOf(value).equals(f.optString(key)))
					return f;
		}
		return null;
	}

	/** A listener that records what reaches it and takes messages while take is set. */
	static class Recorder implements MessageListener {
		/**
		 * Copy-on-write lists, because the service reports from other threads while the test
		 * reads.
		 */
		final List<JSONObject> got = new CopyOnWriteArrayList<>();
		final List<String> acks = new CopyOnWriteArrayList<>();
		boolean take;

		Recorder() {
			// Listeners are offered messages in the order they were created.
			MessageService.addListener(this);
		}

		public boolean onMessage(JSONObject message) {
			got.add(message);
			// Returning true takes the message: later listeners never see it, and it is neither
			// notified nor counted as unread.
			return take;
		}

		public boolean onAck(JSONObject message, int result, String address) {
			acks.add(message.optString("_id") + ":" + result);
			return false;
		}
	}

	@Test
	public void bootStartsMessagingOnlyWithASessionThenSendsAndAcksGoOut() throws Exception {
		// Without a session the boot broadcast starts nothing; waitFor with a false condition is a
		// 200 ms pause.
		shadowOf(app).clearStartedServices();
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		app.sendBroadcast(boot);
		waitFor(() -> false, 200);
		assertNull(shadowOf(app).getNextStartedService());

		JSONObject ann = user(), bob = user();
		String annId = ann.getString("user_id"), bobId = bob.getString("user_id");
		Peer peer = new Peer(bob);
		peers.add(peer);
		AppTestSupport.signIn(ann, "Ann");
		app.sendBroadcast(boot);
		waitFor(() -> false, 200);
		MessageService service = AppTestSupport.startRequestedServices();
		Recorder rec = new Recorder();

		// sent while connecting: goes out on open under ann's session, is stored and settled by the ack
		JSONObject hello = msg(bobId, "hello");
		// Sent before the socket has opened.
		service.send(hello);
		String id = hello.getString("_id");
		assertTrue(waitFor(() -> find(peer.got, "_id", id) != null, 10000));
		assertEquals(annId, find(peer.got, "_id", id).getString("from"));
		assertTrue(waitFor(() -> rec.acks.contains(id + ":0"), 10000));
		// sended is 0 once acked; a failed send leaves 1.
		assertEquals(0, row("message", id).getInt("sended"));

		// bob's message reaches ann with a seq, which ann acks
		JSONObject hi = msg(annId, "hi");
		peer.send(hi.toString());
		assertTrue(waitFor(() -> find(rec.got, "_id", hi.optString("_id")) != null, 10000));
		long seq = find(rec.got, "_id", hi.optString("_id")).getLong("seq");
		assertTrue(waitFor(() -> find(server.frames, "ack", seq) != null, 10000));
	}

	@Test
	public void ackSettlesUpToItCloseFailsTheRestAndReconnectWaitsLonger() throws Exception {
		// A server of its own, because this test stops it and the shared one must stay up.
		AppServer own = new AppServer();
		own.start(0, 0);
		use(own);
		JSONObject ann = user();
		MessageService service = start(ann);
		Recorder rec = new Recorder();
		Object socket = field(service, "webSocket");
		assertTrue(waitFor(() -> state(service) == 1, 10000));
		// The ports are kept so a restart on them is found by the socket's scheduled reconnect.
		int httpPort = server.getPort(), wsPort = server.getWsPort();

		// the server is slow to ack: one ack settles every frame up to it
		server.holdAcks = true;
		// With acks held, all three frames go out before any ack.
		JSONObject m1 = msg("nobody", "1"), m2 = msg("nobody", "2"), m3 = msg("nobody", "3");
		for (JSONObject m : new JSONObject[] { m1, m2, m3 })
			service.send(m);
		assertTrue(waitFor(() -> find(server.frames, "_id", m3.optString("_id")) != null, 10000));
		// send stamps seq into the object passed in; acking m2's seq settles m1 and m2 and leaves
		// m3 open.
		server.push(ann.getString("user_id"), new JSONObject().put("ack", m2.getLong("seq")).toString());
		assertTrue(waitFor(() -> rec.acks.containsAll(List.of(m1.optString("_id") + ":0", m2.optString("_id") + ":0")), 10000));
		assertEquals(2, rec.acks.size());

		// the server goes away: the unsettled frame fails and a reconnect waits 3 s, then 1.3 times longer
		server.stop();
		assertTrue(waitFor(() -> rec.acks.contains(m3.optString("_id") + ":-1"), 10000));
		assertEquals(1, row("message", m3.getString("_id")).getInt("sended"));
		// The first reconnect waits 3000 ms and fails, so the next wait is 3000 × 1.3 = 3900 ms.
		assertTrue(waitFor(() -> delay(socket) == 3900, 10000));

		// a bottle thrown meanwhile opens a connection that fails too: message and bottle fail
		String bottleId = UUID.randomUUID().toString();
		ChatDatabase.saveBottle(app, new JSONObject().put("_id", bottleId).put("throwed_by", ann.getString("user_id")).put("msg_t", "txt").put("msg_c", "sea"));
		service.send(new JSONObject().put("_id", bottleId).put("fun", "bottle_throw").put("to", "50000")
				.put("bottle_id", bottleId).put("msg_t", "txt").put("msg_c", "sea"));
		assertTrue(waitFor(() -> rec.acks.contains(bottleId + ":-1"), 10000));
		assertEquals(1, row("message", bottleId).getInt("sended"));
		assertEquals(1, row("bottle", bottleId).getInt("sended"));

		// back on the same port: the scheduled reconnect opens and resets the delay
		server.holdAcks = false;
		server.start(httpPort, wsPort);
		// Longer timeout, since the scheduled reconnect may still be up to 3900 ms away.
		assertTrue(waitFor(() -> state(service) == 1 && delay(socket) == 3000, 15000));

		// the delay grows to 120 s at most; a send while closed queues, reconnects and goes out on open
		Field delay = socket.getClass().getDeclaredField("retryDelay");
		delay.setAccessible(true);
		// 100000 × 1.3 = 130000 exceeds the cap, so the next delay is 120000.
		delay.set(socket, 100000L);
		server.stop();
		assertTrue(waitFor(() -> delay(socket) == 120000, 10000));
		server.start(httpPort, wsPort);
		JSONObject m4 = msg("nobody", "4");
		service.send(m4);
		assertTrue(waitFor(() -> rec.acks.contains(m4.optString("_id") + ":0"), 10000));
		// A successful open resets the delay to 3000 ms.
		assertEquals(3000, delay(socket));

		// the app's own close holds against a reconnect scheduled before it
		server.stop();
		// A reconnect is now scheduled 3900 ms out; the disconnect below must cancel it, and the 4
		// s sleep outlasts it.
		assertTrue(waitFor(() -> delay(socket) == 3900, 10000));
		service.disconnect();
		server.start(httpPort, wsPort);
		Thread.sleep(4000);
		assertEquals(3, ((WebSocketClient) field(socket, "client")).getState());
	}

	@Test
	public void incomingMessagesAreStampedOfferedInOrderStoredCountedAndNotified() throws Exception {
		long start = System.currentTimeMillis();
		JSONObject ann = user(), bob = user();
		String annId = ann.getString("user_id"), bobId = bob.getString("user_id");
		MessageService service = start(ann);
		Recorder first = new Recorder(), taker = new Recorder(), last = new Recorder();
		Peer peer = new Peer(bob);
		peers.add(peer);
		NotificationManager nm = app.getSystemService(NotificationManager.class);

		// ann throws a bottle, bob fishes it and keeps it: the server's notice updates the bottle and bob's session
		String bottleId = UUID.randomUUID().toString();
		ChatDatabase.saveBottle(app, new JSONObject().put("_id", bottleId).put("throwed_by", annId).put("msg_t", "txt").put("msg_c", "sea"));
		service.send(new JSONObject().put("_id", bottleId).put("fun", "bottle_throw").put("to", "50000")
				.put("bottle_id", bottleId).put("msg_t", "txt").put("msg_c", "sea"));
		assertTrue(waitFor(() -> first.acks.contains(bottleId + ":0"), 10000));
		BottleJobsTest.fish(peer, bottleId);
		peer.send(new JSONObject().put("fun", "bottle_pick").put("to", "50000").put("bottle_id", bottleId).toString());
		assertTrue(waitFor(() -> bobId.equals(row("bottle", bottleId).optString("picked_by")), 10000));
		assertTrue(waitFor(() -> row("session", bobId) != null, 10000));
		assertTrue(waitFor(() -> find(last.got, "fun", "bottle_pick") != null, 10000));
		// Only the pick notice is notified.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// the server's notice opens the chat with the picker
		Intent[] picked = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntents();
		assertEquals(bobId, picked[picked.length - 1].getStringExtra("other_user_id"));
		// Cleared so the checks below that expect no notifications are meaningful.
		nm.cancelAll();

		// taken by the second listener: the third never sees it, no notification, no unread count
		taker.take = true;
		// The sender's "it" of 1 is replaced by the receive time, which is at least start.
		JSONObject hi = msg(annId, "hi").put("it", 1);
		peer.send(hi.toString());
		String hiId = hi.getString("_id");
		assertTrue(waitFor(() -> find(taker.got, "_id", hiId) != null && row("message", hiId) != null, 10000));
		assertTrue(find(first.got, "_id", hiId).getLong("it") >= start);
		assertTrue(row("message", hiId).getLong("it") >= start);
		assertNull(find(last.got, "_id", hiId));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// A taken message is stored as already read.
		assertEquals(1, row("message", hiId).getInt("readed"));

		// the server's bottle_get answer is offered but neither notified nor stored
		taker.take = false;
		String getId = UUID.randomUUID().toString();
		server.push(annId, new JSONObject().put("_id", getId).put("fun", "bottle_get").put("from", "50000").put("to", annId)
				.put("msg_c", "10").put("count", 1).toString());
		assertTrue(waitFor(() -> find(last.got, "_id", getId) != null, 10000));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// taken by none: stored, bob's unread count rises, and a notification opens the chat with bob
		JSONObject again = msg(annId, "again");
		peer.send(again.toString());
		String againId = again.getString("_id");
		assertTrue(waitFor(() -> row("message", againId) != null && row("session", bobId).optInt("unread_count") == 1, 10000));
		assertNull(row("message", getId));
		assertEquals(0, row("message", againId).getInt("readed"));
		// Notifications reuse id 1.
		Notification n = shadowOf(nm).getNotification(1);
		Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
		assertEquals(bobId, intents[intents.length - 1].getStringExtra("other_user_id"));
	}

	@Test
	public void serverLogoutAndMustUpgradeCloseTheSocketForGood() throws Exception {
		JSONObject ann = user();
		MessageService service = start(ann);
		Recorder rec = new Recorder();
		assertTrue(waitFor(() -> state(service) == 1, 10000));

		// signing in elsewhere: the server's 401 closes the socket and asks the app to log out
		JSONObject again = ApiClient.callApi("base", "login", new JSONObject().put("email", ann.getString("email")).put("password", "secret"), null, null);
		// Logging in again elsewhere makes the server reject the socket, which closes it and sends
		// exactly one DRIFT_LOGOUT broadcast.
		assertTrue(waitFor(() -> state(service) == 3 && logouts() == 1, 10000));

		// logged out and in again, then the server demands an upgrade: the flag is stored and the socket closes
		MessageService.stop(app);
		AppTestSupport.signIn(again.put("email", ann.getString("email")), "Ann");
		// Entering the main screen requests the service again.
		DriftBottleApplication.getInstance().onEnterMain();
		AppTestSupport.startRequestedServices();
		assertTrue(waitFor(() -> state(service) == 1, 10000));
		server.push(ann.getString("user_id"), "{\"fun\":\"mustupgrade\",\"from\":\"50000\"}");
		assertTrue(waitFor(() -> state(service) == 3, 10000));
		// The preference key is matched by its suffix, since only its end is fixed.
		assertTrue(Preferences.getInstance().getPrefs().getAll().entrySet().stream()
				.anyMatch(e -> e.getKey().endsWith("mustUpgrade") && Boolean.TRUE.equals(e.getValue())));

		// neither reconnects (a reconnect would follow in 3 s) and no listener saw the notices
		Thread.sleep(4000);
		// The 4 s sleep outlasts the 3 s first reconnect delay, so any reconnect would already
		// have happened.
		waitFor(() -> false, 100);
		assertEquals(3, state(service));
		assertEquals(1, logouts());
		assertTrue(rec.got.isEmpty());
	}

	long logouts() {
		// Counts the logout broadcasts sent so far.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> "DRIFT_LOGOUT".equals(i.getAction())).count();
	}

	@Test
	public void betterLocationFixesAreUploaded() throws Exception {
		LocationManager lm = app.getSystemService(LocationManager.class);
		long t0 = System.currentTimeMillis();
		// The last known fix (latitude 10, ±100 m) is uploaded on start.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(10, t0, 100));
		JSONObject ann = user();
		String annId = ann.getString("user_id");
		MessageService service = start(ann);

		// fixes as the location manager reports them: much older: no; more accurate: yes; newer but 250 m worse: no; newer, 150 m worse, same provider: yes;
		// over two minutes newer: yes
		for (Location l : new Location[] { fix(11, t0 - 180000, 10), fix(12, t0 - 60000, 50), fix(13, t0, 300),
				fix(14, t0, 200), fix(15, t0 + 180000, 2000) })
			service.onLocationChanged(l);
		List<Double> uploaded = new ArrayList<>();
		assertTrue(waitFor(() -> {
			uploaded.clear();
			synchronized (server.frames) {
				for (JSONObject f : server.frames)
					if ("location".equals(f.optString("fun")) && annId.equals(f.optString("from")))
						uploaded.add(f.optDouble("latitude"));
			}
			return uploaded.contains(15.0);
		}, 10000));
		// 11 is 3 min older: rejected. 12 is older but 50 m beats 100 m: kept. 13 is 300 m against
		// 50 m, 250 worse: rejected. 14 is 150 worse, same provider: kept. 15 is 3 min newer than
		// 14: kept despite 2000 m.
		assertEquals(List.of(10.0, 12.0, 14.0, 15.0), uploaded);
		// The address is built from the last fix, with four decimals and a hemisphere letter.
		assertEquals("15.0000°N, 20.0000°E", DriftBottleApplication.getInstance().getUserInfo(annId).optString("address"));
	}

	static Location fix(double latitude, long time, float accuracy) {
		// Every fix comes from the network provider, so the same-provider rule applies to all of
		// them.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(20);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}
}
