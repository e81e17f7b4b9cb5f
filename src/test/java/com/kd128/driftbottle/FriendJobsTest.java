/*
 * Robolectric tests for the friend list, the add screen, another user's profile and the report
 * screen. setUp registers a peer and the user, signs in only as the user, and stores a local
 * session row for the peer. Tests that need live frames start MessageService, and the peer then
 * pushes frames through its own socket, which is opened on first use. Checks read rows straight
 * from the list adapters, the local session and friend tables through local, and the server's
 * copies through sync calls that send an empty list.
 */
package com.kd128.driftbottle;

import static com.kd128.driftbottle.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.kd128.driftbottle.AppTestSupport.Peer;
import com.kd128.driftbottle.activity.ActivityFriendAdd;
import com.kd128.driftbottle.activity.ActivityFriendChat;
import com.kd128.driftbottle.activity.ActivityFriendList;
import com.kd128.driftbottle.activity.ActivityImageViewer;
import com.kd128.driftbottle.activity.ActivityReport;
import com.kd128.driftbottle.activity.GuyInformationActivity;
import com.kd128.driftbottle.database.ChatDatabase;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.service.MessageService;
import com.kd128.task.BaseAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends (ActivityFriendList, ActivityFriendAdd) and another user's profile, with a peer on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {
	Application app;
	JSONObject user, peer, session;
	String peerId;
	/**
	 * Created lazily by peerSends, so tearDown closes it only when a test used it.
	 */
	Peer peerSocket;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		peer = AppTestSupport.register();
		peerId = peer.getString("user_id");
		user = AppTestSupport.register();
		// Only the user is named on the server; the peer's name "Bob" exists just in the local
		// session row.
		AppTestSupport.signIn(user, "Ann");
		// the session kept from the peer's bottle
		session = new JSONObject().put("_id", peerId).put("name", "Bob").put("avatar", "bob.jpg")
				.put("country_code", "DE").put("address", "Berlin");
		ChatDatabase.saveSession(app, session);
	}

	@After
	public void tearDown() {
		if (peerSocket != null)
			peerSocket.close();
		// Runs whether or not the test started messaging.
		MessageService.stop(app);
	}

	void startMessaging() {
		MessageService.start(app);
		// The service is started, and then the services it requested are run, so frames can reach
		// the app.
		AppTestSupport.startRequestedServices();
	}

	/** The peer sends a frame to the user through its own WebSocket. */
	void peerSends(String fun, String text) throws Exception {
		if (peerSocket == null)
			peerSocket = new Peer(peer);
		// Each frame goes to the user's id with the given text and bottle b1, stamped with the
		// current time.
		peerSocket.send(fun, user.getString("user_id"), new JSONObject().put("msg_t", "text").put("msg_c", text).put("bottle_id", "b1")
				.put("ct", System.currentTimeMillis()));
	}

	static View row(ListView list, int pos) {
		// Builds the row with the adapter's getView and no recycled view, so rows off screen can
		// be read too.
		return list.getAdapter().getView(pos, null, list);
	}

	static List<String> names(ListView list, int nameId) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) row(list, i).findViewById(nameId)).getText().toString());
		// Sorted, so comparisons do not depend on the adapter's order.
		Collections.sort(names);
		return names;
	}

	/** The badge of the first row: its text when shown, else "". */
	static String badge(ListView list) {
		TextView v = row(list, 0).findViewById(R.id.unread_floor);
		// A hidden badge reads as "", so waits can compare it with strings such as "1".
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}

	static AlertDialog longClick(ListView list, int pos) {
		// The listener is called directly with a freshly built row; the menu it opens is the
		// latest dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, pos);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static Intent started(Activity from, Class<?> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails unless the next started activity targets the given class.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** isDelete, dirty and unread_count of a local row ("session" or "friend"). */
	String local(String table, String id) {
		// The table name is joined into the SQL, so only "session" or "friend" may be passed.
		Cursor c = ChatDatabase.getInstance(app).getReadableDatabase().rawQuery("select * from " + table + " where _id = ?", new String[] { id });
		// Yields, for example, "0,1,2" for a session row with isDelete 0, dirty 1 and two unread
		// messages; friend rows have no unread part, and a missing row gives null.
		String s = c.moveToNext() ? c.getInt(c.getColumnIndex("isDelete")) + "," + c.getInt(c.getColumnIndex("dirty"))
				+ ("session".equals(table) ? "," + c.getInt(c.getColumnIndex("unread_count")) : "") : null;
		c.close();
		return s;
	}

	int messages(String from) {
		// from is quoted because it is an SQL keyword.
		return AppTestSupport.count("select * from message where \"from\" = ?", from);
	}

	/** The user's rows the server keeps for a sync call, by _id. */
	static Map<String, JSONObject> serverRows(String fun) throws Exception {
		// An empty list is sent, so the reply holds the rows the server keeps for this user,
		// mapped by _id.
		JSONArray list = ApiClient.callApi("base", fun, new JSONObject().put("list", new JSONArray()), null, null).getJSONArray("list");
		Map<String, JSONObject> rows = new HashMap<>();
		for (int i = 0; i < list.length(); i++)
			rows.put(list.getJSONObject(i).getString("_id"), list.getJSONObject(i));
		return rows;
	}

	static boolean backgroundIdle() {
		// True when no BaseAsyncTask is running; waits include it so the assertions that follow do
		// not race background writes.
		return ((ThreadPoolExecutor) BaseAsyncTask.executor).getActiveCount() == 0;
	}

	@Test
	public void tabsListSessionsAndFriendsAndOpenChats() throws Exception {
		String friendId = UUID.randomUUID().toString();
		ChatDatabase.saveFriend(app, new JSONObject().put("_id", friendId).put("name", "Cleo"));
		ActivityFriendList list = Robolectric.buildActivity(ActivityFriendList.class, new Intent(app, ActivityFriendList.class)).setup().get();
		ListView lv = list.findViewById(R.id.chat_message_listview);
		// The first tab lists sessions, here only Bob with his stored address.
		assertTrue(waitFor(() -> names(lv, R.id.item_name).equals(List.of("Bob")), 10000));
		assertEquals("Berlin", ((TextView) row(lv, 0).findViewById(R.id.item_loc)).getText().toString());

		// After this button the list shows the friend rows, here only Cleo.
		list.findViewById(R.id.drop_bottle_cancel_button).performClick();
		assertTrue(waitFor(() -> names(lv, R.id.item_name).equals(List.of("Cleo")), 10000));
		// opening a request starts its chat and keeps it as a session
		lv.performItemClick(row(lv, 0), 0, 0);
		assertEquals(friendId, new JSONObject(started(list, ActivityFriendChat.class).getStringExtra("friend")).getString("_id"));
		assertTrue(waitFor(() -> ChatDatabase.getSession(app, friendId) != null, 10000));

		// This button brings back a view holding both the session and the friend.
		list.findViewById(R.id.friend_save_button).performClick();
		assertTrue(waitFor(() -> names(lv, R.id.item_name).equals(List.of("Bob", "Cleo")), 10000));
		// The row holding Bob is found by its text, since names() sorts and does not show adapter
		// order.
		int bob = "Bob".equals(((TextView) row(lv, 0).findViewById(R.id.item_name)).getText().toString()) ? 0 : 1;
		// the long-press menu's first choice opens the chat too
		shadowOf(longClick(lv, bob)).clickOnItem(0);
		assertEquals(peerId, new JSONObject(started(list, ActivityFriendChat.class).getStringExtra("friend")).getString("_id"));
	}

	@Test
	public void unreadCountRisesLiveAndClearsWhenTheChatIsRead() throws Exception {
		startMessaging();
		ActivityController<ActivityFriendList> controller = Robolectric.buildActivity(ActivityFriendList.class,
				new Intent(app, ActivityFriendList.class)).setup();
		ListView lv = controller.get().findViewById(R.id.chat_message_listview);
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 1, 10000));
		assertEquals("", badge(lv));

		peerSends("msg", "hi");
		// "0,1,1" means not deleted, dirty, and one unread message.
		assertTrue(waitFor(() -> badge(lv).equals("1") && "0,1,1".equals(local("session", peerId)), 10000));
		peerSends("msg", "there");
		assertTrue(waitFor(() -> badge(lv).equals("2") && "0,1,2".equals(local("session", peerId)), 10000));

		lv.performItemClick(row(lv, 0), 0, 0);
		Intent intent = started(controller.get(), ActivityFriendChat.class);
		// The list is paused while the chat is open and resumed after, so it reloads and drops the
		// badge.
		controller.pause();
		ActivityFriendChat chat = Robolectric.buildActivity(ActivityFriendChat.class, intent).setup().get();
		// Once the chat has loaded both messages, the session's unread count is 0.
		assertTrue(waitFor(() -> chat.messages.size() == 2 && "0,1,0".equals(local("session", peerId)), 10000));
		chat.finish();
		controller.resume();
		assertTrue(waitFor(() -> badge(lv).equals(""), 10000));
	}

	@Test
	public void onlyChatMessagesNoOpenChatTookRaiseTheUnreadCount() throws Exception {
		startMessaging();
		ActivityController<ActivityFriendChat> chat = Robolectric.buildActivity(ActivityFriendChat.class,
				new Intent(app, ActivityFriendChat.class).putExtra("friend", session.toString())).setup();
		peerSends("msg", "seen in the open chat");
		// A message that arrives while its chat is open is stored without raising the unread
		// count.
		assertTrue(waitFor(() -> chat.get().messages.size() == 1 && messages(peerId) == 1 && backgroundIdle(), 10000));
		assertEquals("0,1,0", local("session", peerId));
		chat.pause().stop().destroy();

		// After the chat is gone, a bottle_pick frame and a msg frame are both stored (three
		// messages in all), but only the msg raises unread to 1.
		peerSends("bottle_pick", "");
		peerSends("msg", "unseen");
		assertTrue(waitFor(() -> messages(peerId) == 3 && "0,1,1".equals(local("session", peerId)) && backgroundIdle(), 10000));
		// Checked again once background work is idle, so a late write would show here.
		assertEquals("0,1,1", local("session", peerId));
	}

	@Test
	public void deletingASessionOrAFriendSyncsTheDeletion() throws Exception {
		String friendId = UUID.randomUUID().toString();
		ChatDatabase.saveFriend(app, new JSONObject().put("_id", friendId).put("name", "Cleo"));
		ActivityFriendList list = Robolectric.buildActivity(ActivityFriendList.class, new Intent(app, ActivityFriendList.class)).setup().get();
		ListView lv = list.findViewById(R.id.chat_message_listview);
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 1, 10000));

		// The menu's second item deletes the session; locally it ends as deleted and no longer
		// dirty, with unread 0.
		shadowOf(longClick(lv, 0)).clickOnItem(1);
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 0 && "1,0,0".equals(local("session", peerId)), 10000));
		// The server's copy carries the deletion too.
		assertEquals(1, serverRows("syncsessions").get(peerId).getInt("isDelete"));

		list.findViewById(R.id.drop_bottle_cancel_button).performClick();
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 1, 10000));
		shadowOf(longClick(lv, 0)).clickOnItem(1);
		// Friend rows report only isDelete and dirty.
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 0 && "1,0".equals(local("friend", friendId)), 10000));
		assertEquals(1, serverRows("syncfriends").get(friendId).getInt("isDelete"));
	}

	@Test
	public void addScreenListsSessionsAndItsMenuOpensAChat() throws Exception {
		ActivityFriendList list = Robolectric.buildActivity(ActivityFriendList.class, new Intent(app, ActivityFriendList.class)).setup().get();
		// This button opens the add screen.
		list.findViewById(R.id.recreation_select_all_button).performClick();
		ActivityFriendAdd add = Robolectric.buildActivity(ActivityFriendAdd.class, started(list, ActivityFriendAdd.class)).setup().get();
		ListView lv = add.findViewById(R.id.list);
		assertTrue(waitFor(() -> names(lv, R.id.name).equals(List.of("Bob")), 10000));

		AlertDialog menu = longClick(lv, 0);
		// The add screen's long-press menu has three items, and its first opens the chat.
		assertEquals(3, shadowOf(menu).getItems().length);
		shadowOf(menu).clickOnItem(0);
		assertEquals(peerId, new JSONObject(started(add, ActivityFriendChat.class).getStringExtra("friend")).getString("_id"));
	}

	@Test
	public void profileFromTheChatShowsThePeerAndItsPicture() throws Exception {
		ActivityFriendChat chat = Robolectric.buildActivity(ActivityFriendChat.class,
				new Intent(app, ActivityFriendChat.class).putExtra("friend", session.toString())).setup().get();
		// The avatar opens the peer's profile, which shows the data stored in the session.
		chat.findViewById(R.id.avatar_btn).performClick();
		GuyInformationActivity guy = Robolectric.buildActivity(GuyInformationActivity.class,
				started(chat, GuyInformationActivity.class)).setup().get();
		TextView name = guy.findViewById(R.id.item_name);
		assertTrue(waitFor(() -> name.getText().toString().equals("Bob"), 10000));
		assertEquals("Berlin", ((TextView) guy.findViewById(R.id.ginfo_loc)).getText().toString());

		// The panel opens the avatar in the viewer, and report passes the peer's id.
		guy.findViewById(R.id.panel).performClick();
		assertEquals("bob.jpg", started(guy, ActivityImageViewer.class).getStringExtra("uri"));
		guy.findViewById(R.id.nav_report).performClick();
		assertEquals(peerId, started(guy, ActivityReport.class).getStringExtra("other_user_id"));
	}

	@Test
	public void reportShakesWhenEmptyAndSendsTheText() throws Exception {
		ActivityReport report = Robolectric.buildActivity(ActivityReport.class,
				new Intent(app, ActivityReport.class).putExtra("other_user_id", peerId)).setup().get();
		report.findViewById(R.id.nav_ok).performClick();
		// An empty report animates the panel and shows no dialog.
		assertNotNull(report.findViewById(R.id.panel).getAnimation());
		assertNull(ShadowDialog.getLatestDialog());

		((EditText) report.findViewById(R.id.message)).setText("spam");
		report.findViewById(R.id.nav_ok).performClick();
		assertTrue(waitFor(report::isFinishing, 10000));
		assertEquals(report.getString(R.string.report_submit), ShadowToast.getTextOfLatestToast());
		// The newest report on the server holds the text and both user ids.
		JSONObject sent = AppTestSupport.server().reports().get(AppTestSupport.server().reports().size() - 1);
		assertEquals("spam", sent.getString("txt"));
		assertEquals(peerId, sent.getString("other_user_id"));
		assertEquals(user.getString("user_id"), sent.getString("my_user_id"));
	}

	@Test
	public void markAndUnmarkInappropriateSaveTheFriendDirty() throws Exception {
		Intent intent = new Intent(app, GuyInformationActivity.class).putExtra("other_user_id", peerId);
		GuyInformationActivity guy = Robolectric.buildActivity(GuyInformationActivity.class, intent).setup().get();
		// The profile is ready once a name is shown.
		assertTrue(waitFor(() -> ((TextView) guy.findViewById(R.id.item_name)).getText().length() > 0, 10000));
		ImageButton mark = guy.findViewById(R.id.nav_mark_inappropriate);

		mark.performClick();
		// Marking saves the friend row with isDelete 0 and dirty 1 and shows the red mark.
		assertEquals("0,1", local("friend", peerId));
		assertEquals(R.drawable.marked_red, shadowOf(mark.getDrawable()).getCreatedFromResId());
		mark.performClick();
		// Unmarking sets isDelete to 1 and leaves the row dirty.
		assertEquals("1,1", local("friend", peerId));
		assertEquals(R.drawable.marked_white, shadowOf(mark.getDrawable()).getCreatedFromResId());

		// A third press marks again; a fresh screen built from the same intent then shows the
		// favourite highlighted and the mark set.
		mark.performClick();
		GuyInformationActivity again = Robolectric.buildActivity(GuyInformationActivity.class, intent).setup().get();
		ImageButton fav = again.findViewById(R.id.btn_fav);
		assertTrue(waitFor(() -> shadowOf(fav.getDrawable()).getCreatedFromResId() == R.drawable.ic_fav_highlight, 10000));
		// the mark shows as set, so the next press unmarks
		ImageButton marked = again.findViewById(R.id.nav_mark_inappropriate);
		assertEquals(R.drawable.marked_red, shadowOf(marked.getDrawable()).getCreatedFromResId());
	}
}
