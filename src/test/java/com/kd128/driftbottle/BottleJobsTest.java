/*
 * Drives the bottle features end to end under Robolectric. The app's MessageService socket and its
 * beach, compose, show and list screens run against AppTestSupport's server, and Peer sockets play
 * the other users in the sea. setUp registers two users and connects the other one as a peer.
 * openBeach signs in as me, adds a listener that records arriving bottle_drift frames and acked
 * frames, starts the service and waits for the first bottle. Shake debouncing, delayed fetches and
 * the three-hour return are driven with advance(), since the listed packages are instrumented to
 * read the looper clock. The helpers fish, throwBottle, open and returnToBeach chain the user
 * steps the tests assert on, and tearDown closes every peer and stops the service.
 */
package com.kd128.driftbottle;

import static com.kd128.driftbottle.AppTestSupport.advance;
import static com.kd128.driftbottle.AppTestSupport.count;
import static com.kd128.driftbottle.AppTestSupport.row;
import static com.kd128.driftbottle.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kd128.base.AppDownloadService;
import com.kd128.driftbottle.AppTestSupport.Peer;
import com.kd128.driftbottle.activity.ActivityBottleList;
import com.kd128.driftbottle.activity.ActivityDriftBottle;
import com.kd128.driftbottle.activity.ActivityFriendChat;
import com.kd128.driftbottle.activity.ActivityMyMoney;
import com.kd128.driftbottle.activity.ActivityWeb;
import com.kd128.driftbottle.activity.MakeBottleActivity;
import com.kd128.driftbottle.activity.ShowBottleActivity;
import com.kd128.driftbottle.activity.ShowInfoBottleActivity;
import com.kd128.driftbottle.database.ChatDatabase;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.net.JsonFileWriter;
import com.kd128.driftbottle.service.MessageListener;
import com.kd128.driftbottle.service.MessageService;
import com.kd128.driftbottle.widget.AnimationSprite;
import com.kd128.driftbottle.widget.AnimationView;
import com.kd128.driftbottle.widget.BeachBottleLayout;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Bottle jobs; the app's own packages read the looper clock, so shakes and hours pass by advance(). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.kd128.driftbottle.activity", "com.kd128.driftbottle.service",
		"com.kd128.driftbottle.widget", "com.kd128.driftbottle.database" })
public class BottleJobsTest {
	// The sea's address: peers send bottle frames to it, and frames coming from the sea carry it
	// in "from".
	static final String SEA = "50000";
	// The Robolectric application; openBeach casts it to DriftBottleApplication.
	Context app = RuntimeEnvironment.getApplication();
	// Both hold the register() answer (user_id, session_id, email). me is the user the app signs
	// in as; other is the user behind peer.
	JSONObject me, other;
	String myId, otherId;
	Peer peer;
	// Every socket opened through peer(), so tearDown can close all of them, including extra users
	// such as the third user in fishABottleAndThrowItBack.
	List<Peer> peers = new ArrayList<>();
	// Set by openBeach and stays null in tests that never open the beach.
	MessageService service;
	ActivityDriftBottle beach;
	/** Bottles that drifted onto the beach, and the sent frames the server acked. */
	List<JSONObject> arrived = new ArrayList<>();
	// Entries are "fun bottle_id" strings, such as "bottle_drift abc", recorded only for acks with
	// status 0.
	List<String> acked = new ArrayList<>();

	/** The peer fishes with bottle_get until the bottle comes; the others stay out of the sea. */
	static JSONObject fish(Peer peer, String bottleId) throws Exception {
		// Each bottle_get brings back one bottle_drift, which may be a different bottle in the
		// sea, so the peer keeps fishing for up to 40 rounds before failing.
		for (int i = 0; i < 40; i++) {
			// send blocks until the server acks this seq, so the drift read next answers this
			// request.
			peer.send("bottle_get", SEA, new JSONObject());
			JSONObject d = peer.next("bottle_drift");
			if (bottleId.equals(d.optString("bottle_id")))
				return d;
		}
		throw new AssertionError("not fished " + bottleId);
	}

	// Opens a socket for a user and records it for tearDown.
	Peer peer(JSONObject user) throws Exception {
		Peer p = new Peer(user);
		peers.add(p);
		return p;
	}

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		// Any media the app plays reports a duration of 86400000 ms (one day) and a preparation
		// delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(86400000, 0));
		other = AppTestSupport.register();
		// register() empties the stored user and session ids, so both registrations happen here,
		// before openBeach calls signIn.
		me = AppTestSupport.register();
		myId = me.getString("user_id");
		otherId = other.getString("user_id");
		// Only the other user gets a socket here; tests that need more call peer() themselves.
		peer = peer(other);
	}

	@After
	public void tearDown() throws Exception {
		// closeBlocking waits for each socket to close before the next test's setUp registers new
		// users.
		for (Peer p : peers)
			p.closeBlocking();
		MessageService.stop(app);
	}

	/** Signs in, starts messaging as after login, opens the beach and lets its first fetch bring a bottle. */
	void openBeach() throws Exception {
		// Credentials are stored before the service starts, so its socket connects as me.
		AppTestSupport.signIn(me, "Ann");
		// The listener only records what it sees and returns false from both callbacks.
		MessageService.addListener(new MessageListener() {
			public boolean onMessage(JSONObject m) {
				if ("bottle_drift".equals(m.optString("fun")))
					arrived.add(m);
				return false;
			}

			public boolean onAck(JSONObject m, int status, String address) {
				if (status == 0)
					acked.add(m.optString("fun") + " " + m.optString("bottle_id"));
				return false;
			}
		});
		((DriftBottleApplication) app).onEnterMain();
		service = AppTestSupport.startRequestedServices();
		beach = Robolectric.buildActivity(ActivityDriftBottle.class).setup().get();
		// The beach's first fetch falls due two seconds after it opens, so 2100 ms runs it. The
		// wait then expects exactly one bottle to arrive.
		advance(2100);
		assertTrue(waitFor(() -> arrived.size() == 1, 10000));
	}

	BeachBottleLayout sand() {
		// Holds one child view for each bottle lying on the beach; indexes match
		// service.bottleDrifts.
		return (BeachBottleLayout) beach.findViewById(R.id.beach_bottle);
	}

	/** Shakes the phone (one shake counts in three seconds) and lets the fetch two seconds later run. */
	void shake() {
		// Advancing 3100 ms first moves past the three-second window of any earlier shake, so this
		// one counts.
		advance(3100);
		SensorManager sm = (SensorManager) beach.getSystemService(Context.SENSOR_SERVICE);
		// Two accelerometer readings 100 ms apart, with x going from 0 to 100.
		for (float x : new float[] { 0, 100 }) {
			advance(100);
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
					ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] { x, 0, 0 }).build());
		}
		// Runs the fetch that falls due two seconds after the shake.
		advance(2100);
	}

	/** Shakes until a matching bottle lies on the beach; returns its place there. */
	int fish(Predicate<JSONObject> wanted) throws Exception {
		// Each round first looks through the bottles already pending and returns the index of a
		// match, which is also its child index in sand(). Only if none matches does it shake and
		// wait for one more arrival. It fails after 30 rounds.
		for (int i = 0; i < 30; i++) {
			for (int j = 0; j < service.bottleDrifts.size(); j++)
				if (wanted.test((JSONObject) service.bottleDrifts.get(j)))
					return j;
			int n = arrived.size();
			shake();
			assertTrue(waitFor(() -> arrived.size() > n, 10000));
		}
		throw new AssertionError("not fished");
	}

	int fish(String bottleId) throws Exception {
		return fish(b -> bottleId.equals(b.optString("bottle_id")));
	}

	AnimationSprite thrownBottle() {
		// The first sprite of the animation view, used to check the throw animation's visibility.
		return (AnimationSprite) ((AnimationView) beach.findViewById(R.id.animationView)).bottles.get(0);
	}

	/** Composes a bottle from the beach (text, or a finger stroke when null) and returns its stored row. */
	JSONObject throwBottle(String text) throws Exception {
		// The beach opens the compose screen for result with request code 1, which the next lines
		// check.
		beach.findViewById(R.id.button_starttimebottle).performClick();
		IntentForResult open = shadowOf(beach).getNextStartedActivityForResult();
		assertEquals(1, open.requestCode);
		MakeBottleActivity make = Robolectric.buildActivity(MakeBottleActivity.class, open.intent).setup().get();
		if (text != null) {
			make.findViewById(R.id.keyboard_title_button).performClick();
			((EditText) make.findViewById(R.id.message_text)).setText(text);
		} else {
			View pad = make.findViewById(R.id.draw_view);
			// A single stroke of three touch events, from (20,20) to (80,60) over 20 ms; the
			// drawn-bottle test expects at least three points from it.
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 80, 60, 0));
		}
		// Counted before the throw, so the wait below sees a new row and not an existing one.
		int before = count("select * from bottle");
		make.findViewById(R.id.bottle_ok_button).performClick();
		assertTrue(make.isFinishing());
		// Robolectric does not deliver activity results by itself; handing the compose screen's
		// result to the beach is what makes the beach store and throw the bottle.
		shadowOf(beach).receiveResult(open.intent, shadowOf(make).getResultCode(), shadowOf(make).getResultIntent());
		assertTrue(waitFor(() -> count("select * from bottle") > before, 10000));
		// The newest row by ct is the bottle just thrown.
		JSONObject row = row("select * from bottle order by ct desc");
		// Waiting for the server's ack of bottle_throw means the bottle is already in the sea
		// before a peer tries to fish it.
		assertTrue(waitFor(() -> acked.contains("bottle_throw " + row.optString("_id")), 10000));
		return row;
	}

	/** Taps the bottle at that place on the beach and opens the screen the beach starts for it. */
	<T extends Activity> T open(int at, Class<T> type) {
		// Cleared so the intent checked below is the one started by this tap.
		shadowOf(beach).clearNextStartedActivities();
		sand().getChildAt(at).performClick();
		Intent intent = shadowOf(beach).peekNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the closed screen's result back to the beach (request 2, the opened bottle). */
	void returnToBeach(Activity shown) {
		IntentForResult open = shadowOf(beach).getNextStartedActivityForResult();
		// Request code 2 is the opened bottle; the compose screen uses 1.
		assertEquals(2, open.requestCode);
		shadowOf(beach).receiveResult(open.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
	}

	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Returns "class other_user_id", so a screen started without the extra reads as "… null";
		// returns null when nothing was started.
		return i == null ? null : i.getComponent().getClassName() + " " + i.getStringExtra("other_user_id");
	}

	@Test
	public void throwATextAndADrawnBottleFromTheBeach() throws Exception {
		openBeach();
		JSONObject text = throwBottle("hello sea");
		assertEquals("txt", text.getString("msg_t"));
		assertEquals("hello sea", text.getString("msg_c"));
		assertEquals(myId, text.getString("throwed_by"));
		// the throw animation: the big bottle shows, flies for 1.5 s and hides
		assertTrue(waitFor(() -> thrownBottle().visible, 10000));
		// 1600 ms covers the 1.5-second flight, so the big bottle should then hide.
		advance(1600);
		assertTrue(waitFor(() -> !thrownBottle().visible, 10000));

		JSONObject drawn = throwBottle(null);
		assertEquals("jsonpicture", drawn.getString("msg_t"));
		String file = drawn.getString("msg_c");
		// The server's copy of the uploaded drawing must match the local file byte for byte.
		try (InputStream in = new URL(ApiClient.resolveUrl(file)).openStream()) {
			assertArrayEquals(Files.readAllBytes(ApiClient.getFileInAppDir(file).toPath()), in.readAllBytes());
		}
		// The local file is a zip whose first entry is the drawing's JSON; its points must come
		// from the three touch events.
		assertTrue(new JSONObject(new String(JsonFileWriter.unzipFirstEntry(Files.readAllBytes(
				ApiClient.getFileInAppDir(file).toPath())), "UTF-8").trim()).getJSONArray("points").length() >= 3);

		// both are in the sea for another user
		assertEquals("hello sea", fish(peer, text.getString("_id")).getString("msg_c"));
		assertEquals(file, fish(peer, drawn.getString("_id")).getString("msg_c"));
	}

	@Test
	public void theThrowerLearnsOfThePick() throws Exception {
		openBeach();
		String id = throwBottle("who finds this?").getString("_id");
		fish(peer, id);
		// The picker sends two frames, as the app itself does when keeping a bottle: one to the
		// sea marking the pick, and one straight to the thrower with the content.
		peer.send("bottle_pick", SEA, new JSONObject().put("bottle_id", id));
		peer.send("bottle_pick", myId, new JSONObject().put("bottle_id", id).put("msg_t", "txt").put("msg_c", "who finds this?"));

		// the socket thread stores the pick, then the picker's session
		assertTrue(waitFor(() -> otherId.equals(row("select * from bottle where _id = ?", id).optString("picked_by"))
				&& ChatDatabase.getSession(app, otherId) != null, 10000));
		TextView badge = (TextView) beach.findViewById(R.id.unread_count);
		// The unread badge shows one new session.
		assertTrue(waitFor(() -> "1".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE, 10000));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The pick notification is posted with id 1.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(app.getString(R.string.notify_bottle_picked), n.tickerText.toString());

		shadowOf(beach).clearNextStartedActivities();
		beach.findViewById(R.id.button_list).performClick();
		Intent intent = shadowOf(beach).getNextStartedActivity();
		ActivityBottleList list = Robolectric.buildActivity(ActivityBottleList.class, intent).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listView);
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 1, 10000));
		shadowOf(lv).populateItems();
		assertEquals("Thrown · Unknown ocean",
				((TextView) lv.getChildAt(0).findViewById(R.id.textView_action)).getText().toString());
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Tapping the row opens a chat with the user who picked the bottle.
		assertEquals(ActivityFriendChat.class.getName() + " " + otherId, started(list));
	}

	@Test
	public void fishAPictureBottleSeeTheDrawingAndKeepIt() throws Exception {
		// the other user uploads a finger drawing and throws it
		String name = UUID.randomUUID() + ".json.zip";
		// A one-stroke drawing, zipped as the app stores drawings, is uploaded under the other
		// user's credentials, set in preferences just before savefile.
		File f = new File(app.getCacheDir(), name);
		JsonFileWriter.writeJsonToZip(new JSONObject("{v:1,w:100,h:100,top:10,bottom:90,points:[{a:1,c:-65536,w:4,x:10,y:10},"
				+ "{x:90,y:90},{a:3,x:90,y:90}]}"), f);
		Preferences.getInstance().setUserId(otherId);
		Preferences.getInstance().setSessionId(other.getString("session_id"));
		assertTrue(ApiClient.isResponseOk(ApiClient.callApi("base", "savefile", new JSONObject().put("file_id", name),
				new JSONObject().put("file", f.getPath()), null)));
		String id = UUID.randomUUID().toString();
		// The bottle is in the sea before the beach opens, so my own fishing can bring it.
		peer.send("bottle_throw", SEA, new JSONObject().put("bottle_id", id).put("msg_t", "jsonpicture").put("msg_c", name));

		openBeach();
		ShowBottleActivity show = open(fish(id), ShowBottleActivity.class);
		// opened bottles leave the beach
		assertEquals(service.bottleDrifts.size(), sand().getChildCount());
		ImageView picture = (ImageView) show.findViewById(R.id.bottle_picture);
		// The view first holds the default_bottle_red placeholder; the wait lasts until a bitmap
		// decoded from the file replaces it.
		assertTrue(waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
				&& shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.default_bottle_red, 10000));
		// the drawing, rendered at the screen's width
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		// Keeping the bottle makes the app send the same two bottle_pick frames the other test's
		// peer sent, checked just below.
		show.findViewById(R.id.bottle_ok_button).performClick();
		JSONObject notice = peer.next(x -> "bottle_pick".equals(x.optString("fun")) && SEA.equals(x.optString("from")));
		assertEquals(myId, notice.getString("picked_by"));
		JSONObject direct = peer.next(x -> "bottle_pick".equals(x.optString("fun")) && myId.equals(x.optString("from")));
		assertEquals(name, direct.getString("msg_c"));
		assertTrue(waitFor(() -> ChatDatabase.getSession(app, otherId) != null, 10000));
		assertEquals(myId, row("select * from bottle where _id = ?", id).getString("picked_by"));
		returnToBeach(show);
		// After the bottle screen closes, the beach opens a chat with the thrower.
		assertEquals(ActivityFriendChat.class.getName() + " " + otherId, started(beach));
	}

	@Test
	public void fishABottleAndThrowItBack() throws Exception {
		// Registered before openBeach, because register() empties the stored session that signIn
		// is about to set.
		JSONObject third = AppTestSupport.register();
		String id = UUID.randomUUID().toString();
		peer.send("bottle_throw", SEA, new JSONObject().put("bottle_id", id).put("msg_t", "txt").put("msg_c", "not for me"));
		openBeach();
		ShowBottleActivity show = open(fish(id), ShowBottleActivity.class);
		assertEquals("not for me", ((TextView) show.findViewById(R.id.bottle_text)).getText().toString());
		// Throwing it back sends the bottle to the sea as bottle_drift, and the listener sees that
		// frame's ack.
		show.findViewById(R.id.bottle_cancel_button).performClick();
		assertTrue(waitFor(() -> acked.contains("bottle_drift " + id), 10000));
		returnToBeach(show);
		// Returning to the beach plays the throw animation for the returned bottle.
		assertTrue(waitFor(() -> thrownBottle().visible, 10000));
		// back in the sea: a third user can fish it
		assertEquals("not for me", fish(peer(third), id).getString("msg_c"));
	}

	@Test
	public void infoBottlesStartTheDownloadOrOpenTheWebPage() throws Exception {
		Preferences.getInstance().setMoney(100);
		openBeach();
		// Fishes until an info bottle reaches the beach.
		ShowInfoBottleActivity info = open(fish(b -> "info".equals(b.optString("subfun"))), ShowInfoBottleActivity.class);
		JSONObject content = new JSONObject(info.getIntent().getStringExtra("message")).getJSONObject("msg_c");
		info.findViewById(R.id.button_show).performClick();
		// The download info bottle starts AppDownloadService with its url in the "appurl" extra,
		// then closes itself.
		Intent download = shadowOf(info).getNextStartedService();
		assertEquals(AppDownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals(content.getString("url"), download.getStringExtra("appurl"));
		assertTrue(info.isFinishing());

		// an info bottle that points to a web page
		JSONObject web = new JSONObject().put("action", "web").put("title", "Tides").put("url", ApiClient.baseUrl + "/tides");
		// Pushes a bottle_drift frame straight to my socket, so this bottle reaches the beach
		// without fishing.
		AppTestSupport.server().push(myId, new JSONObject().put("fun", "bottle_drift").put("from", SEA).put("to", myId)
				.put("subfun", "info").put("bottle_id", "tides").put("msg_t", "json").put("msg_c", web).toString());
		// Waits until the pushed bottle is the most recent arrival.
		assertTrue(waitFor(() -> arrived.get(arrived.size() - 1).optString("bottle_id").equals("tides"), 10000));
		info = open(fish(b -> "tides".equals(b.optString("bottle_id"))), ShowInfoBottleActivity.class);
		info.findViewById(R.id.button_show).performClick();
		Intent page = shadowOf(info).getNextStartedActivity();
		assertEquals(ActivityWeb.class.getName(), page.getComponent().getClassName());
		assertEquals(web.getString("url"), page.getStringExtra("url"));
		assertEquals("Tides", page.getStringExtra("title"));
	}

	@Test
	public void theBottleListFiltersOpensChatsAndDeletes() throws Exception {
		AppTestSupport.signIn(me, "Ann");
		String[][] seeds = { { "mine-picked", myId, otherId }, { "mine-alone", myId, null }, { "found", otherId, myId } };
		for (int i = 0; i < seeds.length; i++)
			ChatDatabase.saveBottle(app, new JSONObject().put("_id", seeds[i][0]).put("ct", i + 1).put("throwed_by", seeds[i][1])
					.putOpt("picked_by", seeds[i][2]).put("msg_t", "txt").put("msg_c", seeds[i][0]));
		ActivityBottleList list = Robolectric.buildActivity(ActivityBottleList.class, new Intent(app, ActivityBottleList.class)).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listView);
		View menu = list.findViewById(R.id.popMenu);
		// The default view lists my thrown bottles newest first: mine-alone (ct 2), then
		// mine-picked (ct 1).
		assertTrue(waitFor(() -> ids(lv).equals("mine-alone mine-picked "), 10000));
		list.findViewById(R.id.btnMenu).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		list.findViewById(R.id.btnPicked).performClick();
		assertEquals(View.GONE, menu.getVisibility());
		assertTrue(waitFor(() -> ids(lv).equals("found "), 10000));
		list.findViewById(R.id.btnMenu).performClick();
		list.findViewById(R.id.btnHistory).performClick();
		// History shows all three by ct descending: found (3), mine-alone (2), mine-picked (1).
		assertTrue(waitFor(() -> ids(lv).equals("found mine-alone mine-picked "), 10000));

		// a chat opens with the other party; my unpicked bottle has none
		shadowOf(lv).populateItems();
		// Row 0 is found, so the chat opens with its thrower, the other user.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals(ActivityFriendChat.class.getName() + " " + otherId, started(list));
		// Row 1 is mine-alone, which has no picker, so no screen starts.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertNull(started(list));
		// Long-pressing row 2 (mine-picked) opens a dialog. Item 0 opens the chat with its picker,
		// and item 1 deletes the bottle from both the list and the table.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(2), 2, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(ActivityFriendChat.class.getName() + " " + otherId, started(list));
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(2), 2, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(waitFor(() -> ids(lv).equals("mine-alone "), 10000));
		assertEquals(0, count("select * from bottle where _id = ?", "mine-picked"));
	}

	// Joins the adapter items' ids with a trailing space after each, such as "found mine-alone ".
	static String ids(ListView lv) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			s.append(((JSONObject) lv.getAdapter().getItem(i)).optString("_id")).append(' ');
		return s.toString();
	}

	@Test
	public void tenFreeFishingsADayThenCoinsWhileNinePendAndTheBeachShowsEight() throws Exception {
		// Nine bottles in the sea, so each of the nine shakes below has one to bring.
		for (int i = 0; i < 9; i++)
			peer.send("bottle_throw", SEA, new JSONObject().put("bottle_id", UUID.randomUUID().toString()).put("msg_t", "txt").put("msg_c", "b" + i));
		openBeach();
		// Fishings stored with no msg_c are the free ones; the paid fishing later is stored with
		// msg_c set.
		String free = "select * from message where fun = 'bottle_get' and msg_c is null";
		// openBeach's fetch is fishing number 1, and shakes 2 to 10 make the other nine free
		// fishings of the day.
		for (int i = 2; i <= 10; i++) {
			shake();
			int n = i;
			// After shake i, both the arrivals and the stored free fishings number i.
			assertTrue(waitFor(() -> arrived.size() == n && count(free) == n, 10000));
		}
		// nine are pending and eight lie on the beach: the oldest went back to the sea
		assertEquals(9, service.bottleDrifts.size());
		assertEquals(8, sand().getChildCount());
		// Ten bottles arrived but only nine are pending, so the oldest, arrived[0], went back as
		// bottle_drift. arrived[1] is now first in line.
		String back = "bottle_drift " + arrived.get(0).getString("bottle_id");
		assertTrue(waitFor(() -> acked.contains(back), 10000));
		assertFalse(acked.contains("bottle_drift " + arrived.get(1).getString("bottle_id")));
		assertEquals(arrived.get(1), service.bottleDrifts.get(0));

		// no free fishing left and no coins: the limit dialog, and nothing is sent
		shake();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(limit.isShowing());
		assertEquals(0, count("select * from message where fun = 'bottle_get' and msg_c is not null"));
		limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's positive button opens the coins screen with no other_user_id.
		assertEquals(ActivityMyMoney.class.getName() + " null", started(beach));

		// with coins a fishing costs what the server counts
		Preferences.getInstance().setMoney(3);
		// With 3 coins, one paid fishing leaves 2, and one paid bottle_get is stored.
		shake();
		assertTrue(waitFor(() -> Preferences.getInstance().getMoney() == 2, 10000));
		assertEquals(1, count("select * from message where fun = 'bottle_get' and msg_c is not null"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("1"));
	}

	@Test
	public void aBottleLeftOnTheBeachGoesBackAfterThreeHours() throws Exception {
		openBeach();
		String id = arrived.get(0).getString("bottle_id");
		assertEquals(1, sand().getChildCount());
		// 175 minutes is still inside three hours, so the bottle stays pending.
		advance(TimeUnit.MINUTES.toMillis(175));
		// A condition that never holds, used just to keep the main looper idling for 500 ms of
		// real time before the check.
		waitFor(() -> false, 500);
		assertEquals(1, service.bottleDrifts.size());
		// Six more minutes make 181, past three hours, so the bottle goes back as bottle_drift and
		// leaves both the pending list and the beach.
		advance(TimeUnit.MINUTES.toMillis(6));
		assertTrue(waitFor(() -> acked.contains("bottle_drift " + id), 10000));
		assertTrue(service.bottleDrifts.isEmpty());
		assertTrue(waitFor(() -> sand().getChildCount() == 0, 10000));
	}
}
