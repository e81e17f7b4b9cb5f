/*
 * Robolectric tests that drive the chat screen end to end against a local AppServer, with two
 * registered users: the app runs as the second, and the first is held as a WebSocket Peer. The
 * peer reads back what the app sends and pushes frames into it. Each test opens
 * ActivityFriendChat, either directly or from the bottle list, and acts on its views. It then
 * polls the message list's bubbles, the local message table and the peer's socket until the send
 * settles. Sub-screens (drawing, camera with crop, voice, map) are built from the intent the chat
 * started, and their results are handed back with receiveResult on that same intent.
 */
package com.kd128.driftbottle;

import static com.kd128.driftbottle.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.kd128.driftbottle.AppTestSupport.Peer;
import com.kd128.driftbottle.activity.ActivityAudioCapture;
import com.kd128.driftbottle.activity.ActivityBottleList;
import com.kd128.driftbottle.activity.ActivityFriendChat;
import com.kd128.driftbottle.activity.ActivityImageViewer;
import com.kd128.driftbottle.activity.FingerTextPictureActivity;
import com.kd128.driftbottle.activity.GoogleLocationMapActivity;
import com.kd128.driftbottle.camera.CropImage;
import com.kd128.driftbottle.database.ChatDatabase;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.net.JsonFileWriter;
import com.kd128.driftbottle.widget.FingerPictureView;
import com.kd128.driftbottle.widget.FingerTextView;
import com.kd128.stub.server.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	/**
	 * The running server; the failed-send test stops it and restarts it on the same two ports.
	 */
	AppServer server;
	JSONObject me, peer;
	String myId, peerId;
	/**
	 * The peer's own socket; next("msg") returns the next frame relayed to it, and tearDown closes
	 * it.
	 */
	Peer peerWs;
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Clears what earlier tests left before registering anyone.
		AppTestSupport.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = AppTestSupport.server();
		// The peer is registered and named while it is the signed-in user, so setname stores
		// "Pearl" for the peer; signing in as me afterwards makes every later app call act as me.
		peer = AppTestSupport.register();
		AppTestSupport.signIn(peer, "Pearl");
		ApiClient.callApi("base", "setname", new JSONObject().put("name", "Pearl"), null, null);
		me = AppTestSupport.register();
		AppTestSupport.signIn(me, "Me");
		myId = me.getString("user_id");
		peerId = peer.getString("user_id");
		// Main-screen setup runs first, then the services it requested are started, and only then
		// does the peer's socket open.
		DriftBottleApplication.getInstance().onEnterMain();
		AppTestSupport.startRequestedServices();
		peerWs = new Peer(peer);
	}

	@After
	public void tearDown() throws Exception {
		// Blocks until the peer's socket is closed so the next test's reset starts without it.
		peerWs.closeBlocking();
	}

	/**
	 * Builds a chat frame with a fresh random _id; ct and it both get the same time, so rows sort
	 * by it in the order the callers pass times.
	 */
	JSONObject message(String from, String to, String t, Object c, long it) throws Exception {
		return new JSONObject().put("_id", UUID.randomUUID().toString()).put("fun", "msg").put("from", from).put("to", to)
				.put("msg_t", t).put("msg_c", c).put("ct", it).put("it", it);
	}

	/** Opens the chat with the intent ActivityFriendList.openChat builds for a friend row. */
	ActivityController<ActivityFriendChat> openChat() throws Exception {
		// The friend row the chat expects in its "friend" extra, with isDelete 0.
		JSONObject friend = new JSONObject().put("_id", peerId).put("name", "Pearl").put("avatar", "pearl.png").put("isDelete", 0);
		Intent intent = new Intent(app, ActivityFriendChat.class).putExtra("friend", friend.toString());
		return Robolectric.buildActivity(ActivityFriendChat.class, intent).setup();
	}

	/**
	 * Converts an adapter position to an on-screen child by subtracting the first visible
	 * position; it yields null when that row is not laid out, which the polling waits rely on.
	 */
	static View child(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Null-safe, so polling loops can call it before the row or its content_button exists.
	 */
	static String text(View bubble) {
		TextView v = bubble == null ? null : bubble.findViewById(R.id.content_button);
		return v == null ? null : v.getText().toString();
	}

	/** The bubble of the last message, once laid out. */
	static View last(ActivityFriendChat chat) throws Exception {
		ListView lv = chat.findViewById(R.id.chat_message_listview);
		// The wait requires both the row and its progress view, so a row still being built is not
		// returned.
		int n = chat.messages.size() - 1;
		assertTrue(waitFor(() -> child(lv, n) != null && child(lv, n).findViewById(R.id.progress) != null, 10000));
		return child(lv, n);
	}

	/** Waits for the bubble's send to settle: the progress hidden, and returns the send state button's visibility. */
	static int settled(View bubble) throws Exception {
		// A hidden progress means the send has ended either way; the send_state button then shows
		// on failure (VISIBLE) and stays GONE when the send went through.
		assertTrue(waitFor(() -> bubble.findViewById(R.id.progress).getVisibility() == View.GONE, 10000));
		return bubble.findViewById(R.id.send_state).getVisibility();
	}

	/** Clicks a button of the chat's "more" panel and returns the request it started. */
	static Intent more(ActivityFriendChat chat, int button) {
		// The more panel is opened first, then its button; the returned intent is later passed
		// back to receiveResult with the sub-screen's result.
		chat.findViewById(R.id.add_more_button).performClick();
		chat.findViewById(button).performClick();
		return shadowOf(chat).getNextStartedActivityForResult().intent;
	}

	/**
	 * Coordinates come in x,y pairs: the first pair is DOWN and the rest are MOVE, each timed t+i,
	 * then UP repeats the last pair; for example (10,10,40,40,60,60) gives DOWN(10,10),
	 * MOVE(40,40), MOVE(60,60), UP(60,60).
	 */
	static void stroke(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		// the screen draws the view after each stroke
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// A single event of the given action at point (1,1).
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	static byte[] fetch(String name) throws Exception {
		// Downloads a file from the server by the name a message carries, so the test can compare
		// it with what was sent.
		try (InputStream in = new URL(ApiClient.resolveUrl(name)).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The image the bubble shows, once ImageLoader has put it there in place of the default. */
	static void assertShowsImage(View bubble) throws Exception {
		ImageView thumb = bubble.findViewById(R.id.thumbImage);
		// Passes once the thumbnail's drawable is no longer the default_image resource.
		assertTrue(waitFor(() -> shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.default_image, 10000));
	}

	long sended(String id) {
		// The sended column of one stored message; the resend test expects 1 after the failed send
		// and 0 after the resend.
		return DatabaseUtils.longForQuery(ChatDatabase.getInstance(app).getReadableDatabase(),
				"select sended from message where _id = ?", new String[] { id });
	}

	@Test
	public void chatFromBottleListLoadsHistorySendsReceivesAndCopiesText() throws Exception {
		// A minute in the past, so the stored history sorts before anything sent during the test.
		long t = System.currentTimeMillis() - 60000;
		ChatDatabase.saveBottle(app, new JSONObject().put("_id", "b1").put("ct", t).put("throwed_by", peerId)
				.put("picked_by", myId).put("msg_t", "txt").put("msg_c", "hello sea"));
		ChatDatabase.saveMessage(app, message(peerId, myId, "txt", "who picked me?", t + 1));
		ChatDatabase.saveMessage(app, message(myId, peerId, "txt", "I did", t + 2));

		ActivityBottleList list = Robolectric.buildActivity(ActivityBottleList.class).setup().get();
		ListView bottles = list.findViewById(R.id.listView);
		// Switches the list to picked bottles; the wait below expects exactly that one row.
		list.findViewById(R.id.btnPicked).performClick();
		assertTrue(waitFor(() -> bottles.getChildCount() == 1, 10000));
		bottles.performItemClick(bottles.getChildAt(0), 0, 0);
		// The chat is built from the intent the bottle list started, so it sees only what the list
		// put in it.
		ActivityFriendChat chat = Robolectric.buildActivity(ActivityFriendChat.class, shadowOf(list).getNextStartedActivity()).setup().get();
		ListView lv = chat.findViewById(R.id.chat_message_listview);
		TextView title = chat.findViewById(R.id.chat_name);
		assertTrue(waitFor(() -> "Pearl".equals(title.getText().toString()) && "I did".equals(text(child(lv, 1))), 10000));
		assertEquals("who picked me?", text(child(lv, 0)));

		// the new bubble shows its progress until the server's ack hides it
		((EditText) chat.findViewById(R.id.chat_message_input_edittext)).setText("nice to meet you");
		chat.findViewById(R.id.send_message_button).performClick();
		// Runs main-looper tasks one at a time, at most 10, only until the new bubble has text, so
		// its progress can still be seen.
		for (int i = 0; i < 10 && text(child(lv, 2)) == null; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		View mine = child(lv, 2);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.progress).getVisibility());
		// The peer receiving the frame proves the server relayed it with my id as sender.
		JSONObject relayed = peerWs.next("msg");
		assertEquals("nice to meet you", relayed.getString("msg_c"));
		assertEquals(myId, relayed.getString("from"));
		assertEquals(View.GONE, settled(mine));

		// A frame pushed from the peer's side, which the open chat appends as row 3.
		peerWs.send(message(peerId, myId, "txt", "likewise", System.currentTimeMillis()).put("seq", 1).toString());
		assertTrue(waitFor(() -> "likewise".equals(text(child(lv, 3))), 10000));

		// A long press opens a menu whose first item copies the bubble's text to the clipboard.
		child(lv, 3).findViewById(R.id.content_button).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("likewise", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void aFailedSendShowsResendWhichSendsItAgain() throws Exception {
		ActivityFriendChat chat = openChat().get();
		// Both ports are kept so the server comes back where the app and the peer connect.
		int port = server.getPort(), wsPort = server.getWsPort();
		// With the server down, the send below fails.
		server.stop();
		try {
			((EditText) chat.findViewById(R.id.chat_message_input_edittext)).setText("are you there?");
			chat.findViewById(R.id.send_message_button).performClick();
			View bubble = last(chat);
			assertEquals(View.VISIBLE, settled(bubble));
			JSONObject msg = (JSONObject) bubble.findViewById(R.id.content_button).getTag();
			// The failed message is marked with sended 1 in the local table.
			assertTrue(waitFor(() -> sended(msg.optString("_id")) == 1, 10000));
		} finally {
			// Restarted in finally so a failing assertion does not leave later steps without a
			// server.
			server.start(port, wsPort);
		}
		// The peer must be reconnected before the resend, or next("msg") would have nothing to
		// read.
		assertTrue(peerWs.reconnectBlocking());
		View bubble = last(chat);
		// Tapping the visible send_state button resends the message.
		bubble.findViewById(R.id.send_state).performClick();
		assertEquals("are you there?", peerWs.next("msg").getString("msg_c"));
		assertEquals(View.GONE, settled(last(chat)));
		// The resend reuses the same message: the list still holds one entry, and its sended flag
		// is back to 0.
		assertEquals(1, chat.messages.size());
		assertEquals(0, sended(((JSONObject) chat.messages.get(0)).getString("_id")));
	}

	@Test
	public void fingerDrawingIsUploadedAndShownAsItsDrawing() throws Exception {
		ActivityFriendChat chat = openChat().get();
		// The drawing screen is opened from the more panel, and its intent is reused for both
		// drawing screens below.
		Intent drawIntent = more(chat, R.id.chat_more_picture_button);
		ActivityController<FingerTextPictureActivity> drawing = Robolectric.buildActivity(FingerTextPictureActivity.class, drawIntent).setup();
		FingerTextPictureActivity draw = drawing.get();
		FingerPictureView picture = draw.findViewById(R.id.finger_picture);
		FingerTextView text = draw.findViewById(R.id.finger_text);
		assertEquals(View.VISIBLE, picture.getVisibility());

		// picture mode: a thick blue stroke, then a red one that undo takes back
		draw.findViewById(R.id.nav_color).performClick();
		// The colour click opens the wider colour options.
		assertEquals(View.VISIBLE, draw.findViewById(R.id.finger_color_more_option).getVisibility());
		draw.findViewById(R.id.finger_color_blue).performClick();
		// Closing the colour options brings up the width options.
		draw.findViewById(R.id.finger_color_less_options).performClick();
		assertEquals(View.VISIBLE, draw.findViewById(R.id.finger_width_more_options).getVisibility());
		draw.findViewById(R.id.finger_width_thickest).performClick();
		stroke(picture, 10, 10, 40, 40, 60, 60);
		draw.findViewById(R.id.finger_color_lighter).performClick();
		stroke(picture, 20, 80, 90, 30);
		draw.findViewById(R.id.nav_undo).performClick();
		// The first stroke sent four touch events, and the count matches them; the second, red
		// stroke is gone after undo.
		assertEquals(4, picture.points.size());
		JSONObject start = (JSONObject) picture.points.get(0);
		// The first point keeps the blue chosen before the stroke.
		assertEquals(0xFF38AFFF, start.getInt("c"));
		// With the thickest width, a point's width is 1.4 times 2% of the view height; a view 500
		// px high gives 500 × 0.02 × 1.4 = 14.0.
		assertEquals(picture.getHeight() * 0.02f * 1.4f, (float) start.getDouble("w"), 0.01f);

		// text mode, confirming the picture is dropped: a letter, space, new line, a letter taken back
		draw.findViewById(R.id.nav_text).performClick();
		// Confirms the dialog that asks to drop the picture.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Strokes need the text view laid out, so the test waits for a width first.
		assertTrue(waitFor(() -> text.getWidth() > 0, 10000));
		draw.findViewById(R.id.finger_color_gray).performClick();
		stroke(text, 10, 5, 20, 25, 30, 5);
		assertTrue(waitFor(() -> text.items.size() == 1, 10000));
		// Space and new line each add one item, and the second letter makes four.
		draw.findViewById(R.id.nav_space).performClick();
		draw.findViewById(R.id.nav_newline).performClick();
		stroke(text, 10, 60, 30, 90);
		assertTrue(waitFor(() -> text.items.size() == 4, 10000));
		// Undo removes the last letter, leaving three items: letter, space, new line.
		draw.findViewById(R.id.nav_undo).performClick();
		draw.findViewById(R.id.nav_complete).performClick();
		assertTrue(draw.isFinishing());
		// once the screen is gone its cursor stops blinking
		drawing.pause().stop().destroy();
		// Runs the loopers briefly, then sleeps past the blink interval so any blink still
		// scheduled would be queued.
		waitFor(() -> false, 100);
		Thread.sleep(1300);
		// The view's handler, read by reflection, has no message with what 2 left.
		assertFalse(((android.os.Handler) AppTestSupport.field(text, "handler")).hasMessages(2));

		// Hands the drawing back to the chat, which uploads it and sends a jsonpicture message.
		shadowOf(chat).receiveResult(drawIntent, Activity.RESULT_OK, shadowOf(draw).getResultIntent());
		JSONObject relayed = peerWs.next("msg");
		assertEquals("jsonpicture", relayed.getString("msg_t"));
		// msg_c names the uploaded file, a zip whose first entry is the drawing's JSON; a closing
		// brace shows it was written whole.
		String json = new String(JsonFileWriter.unzipFirstEntry(fetch(relayed.getString("msg_c"))), "UTF-8");
		assertTrue(json.endsWith("}"));
		JSONObject drawn = new JSONObject(json);
		assertEquals(2, drawn.getInt("v"));
		JSONArray words = drawn.getJSONArray("words");
		assertEquals(3, words.length());
		// The first word is the letter, drawn with the colour picked by the gray button.
		assertEquals(0xFF5BD623, words.getJSONObject(0).getJSONArray("points").getJSONObject(0).getInt("c"));
		// Space and new line are stored as their character codes, 32 and 10.
		assertEquals(32, words.getInt(1));
		assertEquals(10, words.getInt(2));
		View bubble = last(chat);
		assertEquals(View.GONE, settled(bubble));
		assertShowsImage(bubble);

		// a drawing that cannot be written is not handed back as done
		File dir = ApiClient.getFileInAppDir("x").getParentFile(), away = new File(dir.getPath() + ".away");
		assertTrue(dir.renameTo(away) && dir.createNewFile());
		FingerTextPictureActivity failed = Robolectric.buildActivity(FingerTextPictureActivity.class, drawIntent).setup().get();
		failed.findViewById(R.id.nav_complete).performClick();
		// A failed write finishes with RESULT_CANCELED instead of handing back a drawing.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
		// Restores the directory for later tests.
		assertTrue(dir.delete() && away.renameTo(dir));
	}

	@Test
	public void cameraPhotoIsCroppedSentAndOpensInTheViewerToShare() throws Exception {
		// Registers the media content provider from AppTestSupport that the photo flow uses.
		Robolectric.setupContentProvider(AppTestSupport.MediaStore.class, "media");
		ActivityFriendChat chat = openChat().get();
		Intent camera = more(chat, R.id.chat_more_camera_button);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// the camera app writes the photo where it was asked to
		Uri output = camera.getParcelableExtra("output");
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The result data is null, so the chat must read the photo from the path it asked for, and
		// then it starts the crop screen.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		Intent cropIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
		ViewGroup layout = (ViewGroup) crop.findViewById(android.R.id.content);
		// The crop screen's save button has no id and is found by position, second child of the
		// first child; its text confirms it.
		Button save = (Button) ((ViewGroup) layout.getChildAt(0)).getChildAt(1);
		assertEquals(app.getString(R.string.chat_image_text_custom), save.getText().toString());
		save.performClick();
		// Passes the crop result to the chat, which sends an image message.
		shadowOf(chat).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		JSONObject relayed = peerWs.next("msg");
		assertEquals("image", relayed.getString("msg_t"));
		// The cropped file's name is what was sent, and the server's copy matches it byte for
		// byte.
		File photo = new File(cropIntent.getStringExtra("outFilePath"));
		assertEquals(photo.getName(), relayed.getString("msg_c"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(photo.getName()));
		View bubble = last(chat);
		assertShowsImage(bubble);

		// a tap opens it in the viewer, whose save shares it
		bubble.findViewById(R.id.content_button).performClick();
		ActivityImageViewer viewer = Robolectric.buildActivity(ActivityImageViewer.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		ImageView image = viewer.findViewById(R.id.drift_image_imageview);
		assertTrue(waitFor(() -> image.getDrawable() != null, 10000));
		viewer.findViewById(R.id.save_message_button).performClick();
		// A one-slot array lets the polling lambda keep the intent it found.
		Intent[] chooser = new Intent[1];
		assertTrue(waitFor(() -> (chooser[0] = shadowOf(viewer).getNextStartedActivity()) != null
				&& Intent.ACTION_CHOOSER.equals(chooser[0].getAction()), 10000));
		Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared stream points at a file that is not empty.
		File shared = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(shared.length() > 0);
	}

	@Test
	public void voiceClipIsRecordedPlayedSentAndPlayedFromTheBubble() throws Exception {
		// Every media source reports a 1500 ms duration, so advancing 2000 ms lets playback
		// finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		// The fake microphone fills each read with a sine wave of amplitude 8000 and sleeps 20 ms,
		// so recording advances at a steady pace.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (8000 * Math.sin(i / 3.0));
				try {
					Thread.sleep(20); // a microphone's pace
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		ActivityFriendChat chat = openChat().get();
		Intent voiceIntent = more(chat, R.id.chat_more_voice_button);
		ActivityAudioCapture voice = Robolectric.buildActivity(ActivityAudioCapture.class, voiceIntent).setup().get();
		Button record = voice.findViewById(R.id.btnRecord);
		// The button is held for 300 ms between DOWN and UP; its label switches to release and
		// back to hold.
		touch(record, MotionEvent.ACTION_DOWN);
		assertEquals(app.getString(R.string.release_record), record.getText().toString());
		waitFor(() -> false, 300);
		touch(record, MotionEvent.ACTION_UP);
		assertEquals(app.getString(R.string.hold_record), record.getText().toString());

		voice.findViewById(R.id.btnPlay).performClick();
		assertEquals(R.drawable.btn_pause, shadowOf(voice.findViewById(R.id.btnPlay).getBackground()).getCreatedFromResId());
		// Once playback of the 1500 ms clip has run out, the button goes back to its play icon.
		AppTestSupport.advance(2000);
		assertEquals(R.drawable.btn_play, shadowOf(voice.findViewById(R.id.btnPlay).getBackground()).getCreatedFromResId());
		voice.findViewById(R.id.btnDone).performClick();
		assertTrue(voice.isFinishing());

		shadowOf(chat).receiveResult(voiceIntent, Activity.RESULT_OK, shadowOf(voice).getResultIntent());
		JSONObject relayed = peerWs.next("msg");
		assertEquals("voice", relayed.getString("msg_t"));
		assertTrue(fetch(relayed.getString("msg_c")).length > 0);
		View bubble = last(chat);
		assertEquals(View.GONE, settled(bubble));
		// Tapping the bubble plays the clip and starts the wave animation.
		bubble.findViewById(R.id.content_button).performClick();
		TextView wave = bubble.findViewById(R.id.voice_imageview);
		assertTrue(waitFor(() -> wave.getBackground() instanceof AnimationDrawable, 10000));
		assertTrue(((AnimationDrawable) wave.getBackground()).isRunning());
		AppTestSupport.advance(2000);
		// After the clip ends, the wave shows the bubble_sender_voiceplay_3 drawable.
		assertEquals(R.drawable.bubble_sender_voiceplay_3, shadowOf(wave.getBackground()).getCreatedFromResId());
	}

	@Test
	public void locationIsPickedOnTheMapSentAndShownFromTheBubble() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ActivityFriendChat chat = openChat().get();
		Intent mapIntent = more(chat, R.id.chat_more_location_button);
		GoogleLocationMapActivity picker = Robolectric.buildActivity(GoogleLocationMapActivity.class, mapIntent).setup().get();
		GoogleMap map = ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
		// Two fixes arrive in turn; the camera stays on the first at 31.2304, so the later fix at
		// 10,10 does not move the map.
		AppTestSupport.advance(100);
		shadowOf(lm).simulateLocation(fix(31.2304, 121.4737));
		AppTestSupport.advance(100);
		shadowOf(lm).simulateLocation(fix(10, 10));
		AppTestSupport.advance(100);
		assertEquals(31.2304, map.getCameraPosition().target.latitude, 1e-9);
		TextView address = picker.findViewById(R.id.address);
		assertTrue(waitFor(() -> address.getVisibility() == View.VISIBLE, 10000));
		// The address is the formatted coordinates with N and E hemispheres.
		assertEquals("31.2304°N, 121.4737°E", address.getText().toString());
		picker.findViewById(R.id.nav_save).performClick();
		assertTrue(picker.isFinishing());

		shadowOf(chat).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		JSONObject place = peerWs.next("msg").getJSONObject("msg_c");
		assertEquals("31.2304°N, 121.4737°E", place.getString("address"));
		// The sent msg_c is an object carrying the address and both coordinates.
		assertEquals(121.4737, place.getDouble("longitude"), 1e-9);
		View bubble = last(chat);
		assertEquals("31.2304°N, 121.4737°E", ((TextView) bubble.findViewById(R.id.map_address)).getText().toString());

		bubble.findViewById(R.id.content_button).performClick();
		GoogleLocationMapActivity shown = Robolectric.buildActivity(GoogleLocationMapActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		GoogleMap shownMap = ((SupportMapFragment) shown.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
		// Opened from the bubble, the map only shows the place: save is hidden, and a marker
		// carries the address.
		assertEquals(View.INVISIBLE, shown.findViewById(R.id.nav_save).getVisibility());
		assertEquals(31.2304, shownMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals("31.2304°N, 121.4737°E", shownMap.markers.get(0).options.snippet);
	}

	/**
	 * A GPS fix at the given coordinates, stamped with the current time.
	 */
	static Location fix(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void historyPast300IsTrimmedOnClose() throws Exception {
		// An hour in the past, with times one millisecond apart, so m0 is the oldest and m349 the
		// newest.
		long t = System.currentTimeMillis() - 3600000;
		// The messages alternate sender and receiver, with even ones from me.
		for (int i = 0; i < 350; i++)
			ChatDatabase.saveMessage(app, message(i % 2 == 0 ? myId : peerId, i % 2 == 0 ? peerId : myId, "txt", "m" + i, t + i));
		// Round 0 loads all 350 and the close trims them to 300, dropping m0 to m49 so m50 is
		// oldest; round 1 loads the 300 and leaves them as they are.
		for (int round = 0; round < 2; round++) {
			ActivityController<ActivityFriendChat> c = openChat();
			int loaded = round == 0 ? 350 : 300;
			assertTrue(waitFor(() -> c.get().messages.size() == loaded, 10000));
			// The close button is clicked before the screen is destroyed, and the trim is checked
			// only after both.
			c.get().findViewById(R.id.close_message_button).performClick();
			c.pause().stop().destroy();
			assertTrue(waitFor(() -> count() == 300, 10000));
			assertEquals("m50", DatabaseUtils.stringForQuery(ChatDatabase.getInstance(app).getReadableDatabase(),
					"select msg_c from message order by it limit 1", null));
		}
	}

	/**
	 * Counts every row of the local message table.
	 */
	long count() {
		return DatabaseUtils.queryNumEntries(ChatDatabase.getInstance(app).getReadableDatabase(), "message");
	}
}
