/*
 * Drives the settings screen and the screens it opens through Robolectric against the stub server
 * from AppTestSupport, checking each job end to end: what the UI shows, what Preferences stores
 * and what the server received. setUp resets shared state, clears the notification log, mounts
 * external storage, gives media a fixed duration, registers a media provider and signs a fresh
 * user in as "Ann", so every test starts signed in. The helpers depend on call order: a click
 * records a started intent, which open, pickAvatar and startedDownload then take off the queue,
 * and cropAndSave feeds results back with receiveResult. RecordingNotifications replaces the
 * NotificationManager shadow so download progress can be checked as an ordered text log.
 */
package com.kd128.driftbottle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kd128.base.AppDownloadService;
import com.kd128.driftbottle.activity.ActivityDriftBottle;
import com.kd128.driftbottle.activity.ActivityFeedback;
import com.kd128.driftbottle.activity.ActivityMoreApps;
import com.kd128.driftbottle.activity.ActivityMyMoney;
import com.kd128.driftbottle.activity.ActivityWeb;
import com.kd128.driftbottle.activity.SettingActivity;
import com.kd128.driftbottle.camera.CropImage;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.service.MessageService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Settings: avatar, nickname, switches, share, more apps and downloads, upgrade, feedback, coins, pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsJobsTest.RecordingNotifications.class)
public class SettingsJobsTest {
	/**
	 * The server's registration answer for this test's user; tests read user_id from it to query
	 * the server.
	 */
	JSONObject user;

	@Before
	public void setUp() throws Exception {
		// Runs before register and signIn, so the user they create is the state each test starts
		// from.
		AppTestSupport.reset();
		// The log is static and outlives a test; without clearing, notified could match entries
		// left by an earlier download.
		RecordingNotifications.log.clear();
		// Downloads are written under getExternalFilesDir, and the download test checks that path,
		// so storage must report mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports a 60000 ms duration and no preparation delay, so players such
		// as the beach's ambient player can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Registers AppTestSupport.MediaStore under the "media" authority, which MediaStore URIs
		// use, so queries on them resolve here.
		Robolectric.setupContentProvider(AppTestSupport.MediaStore.class, "media");
		user = AppTestSupport.register();
		AppTestSupport.signIn(user, "Ann");
	}

	/**
	 * The gallery pass comes first; its avatar name is kept to prove the camera pass replaced it.
	 */
	@Test
	public void avatarFromGalleryAndCameraIsCroppedUploadedAndShownHereAndOnTheBeach() throws Exception {
		SettingActivity settings = settings();
		Intent chooser = pickAvatar(settings, 0);
		Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		File picked = photo(new File(app().getCacheDir(), "picked.png"));
		// The gallery result carries the picked file's Uri as its data.
		String first = cropAndUpload(settings, chooser, new Intent().setData(Uri.fromFile(picked)));

		Intent camera = pickAvatar(settings, 1);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// The camera intent names an output Uri; the test writes the PNG there, standing in for
		// the camera app.
		photo(new File(((Uri) camera.getParcelableExtra("output")).getPath()));
		// The camera result carries no data, so the app must read the photo from the output path
		// it chose.
		String second = cropAndUpload(settings, camera, null);
		// Each upload yields a new avatar name, so the beach check below proves it shows the
		// latest one.
		assertFalse(second.equals(first));

		ActivityDriftBottle beach = Robolectric.buildActivity(ActivityDriftBottle.class).setup().get();
		// A freshly built beach has to read the stored avatar, not one passed from settings.
		assertTrue(AppTestSupport.waitFor(() -> shows(beach.findViewById(R.id.img_user), second), 10000));
	}

	@Test
	public void nicknameIsSavedAndAnEmptyOneAsksAgain() throws Exception {
		SettingActivity settings = settings();
		AlertDialog dialog = nicknameDialog(settings);
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals("Ann", input.getText().toString());
		// Whitespace only counts as an empty nickname.
		input.setText("   ");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The blank save must open a new dialog, not leave the old one up.
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(again == dialog);
		assertTrue(again.isShowing());

		((EditText) shadowOf(again).getView()).setText("Neptune");
		click(again, DialogInterface.BUTTON_POSITIVE);
		TextView title = settings.findViewById(R.id.nickname_edittext);
		// Waited for because the title changes only after the server accepts the name.
		assertTrue(AppTestSupport.waitFor(() -> "Neptune".equals(title.getText().toString()), 10000));
		assertEquals("Neptune", Preferences.getInstance().getName());
		// Reads the name back from the server, proving the change reached it and not only the
		// local Preferences.
		JSONObject me = ApiClient.callApi("base", "userinfo", new JSONObject().put("other_user_id", user.getString("user_id")), null, null);
		assertEquals("Neptune", me.getString("name"));
	}

	@Test
	public void musicAndMessageSoundSwitchesAreStoredAndFollowed() throws Exception {
		ActivityController<ActivityDriftBottle> beach = Robolectric.buildActivity(ActivityDriftBottle.class).setup();
		// Read by reflection; the test needs the beach's own player to see whether music stops.
		MediaPlayer ambient = (MediaPlayer) AppTestSupport.field(beach.get(), "ambientPlayer");
		assertTrue(ambient.isPlaying());
		SettingActivity settings = open(beach.get(), R.id.img_user, SettingActivity.class);
		// Pausing and stopping the beach mimics settings covering it, so the later restart must
		// re-check the switch.
		beach.pause().stop();
		settings.findViewById(R.id.music_on_button).performClick();
		settings.findViewById(R.id.message_sound_button).performClick();
		assertFalse(Preferences.getInstance().isMusicEnabled());
		assertFalse(Preferences.getInstance().isMessageSoundEnabled());
		assertEquals(R.drawable.switch2, switchDrawable(settings, R.id.music_on_button));
		assertEquals(R.drawable.switch2, switchDrawable(settings, R.id.message_sound_button));
		// A new settings screen must read the stored switch, so the off state is proved persistent
		// and not just a drawn toggle.
		assertEquals(R.drawable.switch2, switchDrawable(settings(), R.id.music_on_button));

		// Started only after sound was turned off, so the first drift notification is built with
		// sound disabled.
		MessageService.start(app());
		AppTestSupport.startRequestedServices();
		assertNull(driftNotification().sound);
		settings.findViewById(R.id.message_sound_button).performClick();
		assertEquals(R.drawable.switch1, switchDrawable(settings, R.id.message_sound_button));
		AppTestSupport.waitFor(() -> false, 3100); // the service sounds at most once in 3 s of real time
		assertNotNull(driftNotification().sound);

		settings.findViewById(R.id.back_button).performClick();
		assertTrue(settings.isFinishing());
		// Restarting the beach with music off must not resume the ambient player.
		beach.restart().resume();
		assertFalse(ambient.isPlaying());
	}

	@Test
	public void shareOpensTheChooserWithTheShareText() throws Exception {
		SettingActivity settings = settings();
		settings.findViewById(R.id.liked_me_button).performClick();
		// Waited for because the chooser may be started off the click's own call.
		assertTrue(AppTestSupport.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, 10000));
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(settings.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void moreAppsListsTheServerAppsAndATapDownloadsAndInstallsAValidApk() throws Exception {
		ActivityMoreApps apps = open(settings(), R.id.more_apps_button, ActivityMoreApps.class);
		ListView list = apps.findViewById(R.id.chat_message_listview);
		// The stub server lists two apps; row 0 is Sea Notes and row 1 is Shell Radio.
		assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Sea Notes", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
		assertEquals("Short notes that drift with the tide", ((TextView) row.findViewById(R.id.item_loc)).getText().toString());

		// Sea Notes is served as a parsable APK: progress notification, then the installer.
		list.performItemClick(row, 0, 0);
		// The service is run inline for the intent the click requested, so the download happens
		// within this test.
		download(startedDownload());
		// Requires the full progress record and the installer activity before checking the
		// installer's intent.
		assertTrue(AppTestSupport.waitFor(() -> notified("Sea Notes") && shadowOf(app()).peekNextStartedActivity() != null, 10000));
		Intent installer = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(AppDownloadService.isValidApk(app(), installer.getData().getPath()));
		// downloaded into the app's own folder, not shared storage
		assertTrue(installer.getData().getPath().startsWith(app().getExternalFilesDir(null).getPath()));

		// Shell Radio's file is no APK the parser accepts: downloaded, but no installer.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		download(startedDownload());
		assertTrue(AppTestSupport.waitFor(() -> notified("Shell Radio"), 10000));
		// Gives any posted installer start a chance to run, so the null check below means none was
		// asked for.
		AppTestSupport.advance(100);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void upgradeDialogShowsTheLogAndUpgradeNowDownloads() throws Exception {
		SettingActivity host = settings();
		String url = ApiClient.baseUrl + "/apps/missing.apk";
		AppDownloadService.showUpgradeDialog(host, false, "2.0", "Faster bottles", url, "Drift Bottle");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New version found:2.0", shadowOf(dialog).getTitle().toString());
		assertEquals("Faster bottles", shadowOf(dialog).getMessage().toString());
		Button next = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Next time", next.getText().toString());
		// Next time must dismiss without starting any download service.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertNull(startedDownload());

		// With the forced flag the negative button is hidden, leaving upgrade as the only way out.
		AppDownloadService.showUpgradeDialog(host, true, "2.1", "Must have", url, "Drift Bottle");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		Intent download = startedDownload();
		assertEquals(url, download.getStringExtra("appurl"));
		assertEquals("Downloading Drift Bottle", download.getStringExtra("title"));

		// The server has no such file: the download fails with a toast.
		download(download);
		// The failure toast text is compared exactly as the download service shows it.
		assertToast("下载失败");
		// A failed download leaves no notification behind.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void feedbackIsSentAndEmptyTextShakes() throws Exception {
		ActivityFeedback feedback = open(settings(), R.id.feedback_button, ActivityFeedback.class);
		EditText text = feedback.findViewById(R.id.text_comment);
		text.setText("  ");
		feedback.findViewById(R.id.btn_save).performClick();
		// A blank comment starts an animation on the comment layout and sends nothing to the
		// server.
		assertNotNull(feedback.findViewById(R.id.commentLayout).getAnimation());
		assertEquals(0, feedbacks().size());

		text.setText("More bottles, please");
		feedback.findViewById(R.id.btn_save).performClick();
		assertTrue(AppTestSupport.waitFor(feedback::isFinishing, 10000));
		assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
		assertEquals("More bottles, please", feedbacks().get(0).getString("txt"));
	}

	@Test
	public void myCoinsShowTheBalanceWhichFishingSpends() throws Exception {
		// Three coins, then ten free fishes consumed, so the shake below has to pay with a coin.
		Preferences.getInstance().setMoney(3);
		for (int i = 0; i < 10; i++) {
			Preferences.getInstance().consumeFreeCount();
		}
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		MessageService.start(app());
		AppTestSupport.startRequestedServices();
		ActivityDriftBottle beach = Robolectric.buildActivity(ActivityDriftBottle.class).setup().get();
		// The coins screen text ends with the balance, 3 here.
		assertEquals("您的当前漂流币余额为3", balance(beach));

		// A shake (the beach reads the real clock: samples 70 ms apart) with no free fish left today spends a coin.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 0 }).build());
		// Real time passes so the two samples are at least 70 ms apart, as the beach's shake check
		// reads the real clock.
		Thread.sleep(100);
		// A jump from 0 to 500 on x between the two samples is what the beach treats as a shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 500, 0, 0 }).build());
		// Moves time on 2100 ms so the fishing work that follows the shake can run.
		AppTestSupport.advance(2100);
		// 3 minus one coin for the paid fish gives 2.
		assertTrue(AppTestSupport.waitFor(() -> Preferences.getInstance().getMoney() == 2, 10000));
		assertEquals("您的当前漂流币余额为2", balance(beach));
	}

	@Test
	public void termsAndAboutLoadTheirPages() throws Exception {
		SettingActivity settings = settings();
		ActivityWeb terms = open(settings, R.id.terms_button, ActivityWeb.class);
		// Terms load the agreement page and about loads the site root, each with its own title.
		assertEquals("http://site.example/agreement", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("Terms of use", ((TextView) terms.findViewById(R.id.nav_title)).getText().toString());
		terms.findViewById(R.id.nav_back).performClick();
		assertTrue(terms.isFinishing());
		ActivityWeb about = open(settings, R.id.about_button, ActivityWeb.class);
		assertEquals("http://site.example", shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("Drift Bottle", ((TextView) about.findViewById(R.id.nav_title)).getText().toString());
	}

	@Test
	public void serverErrorsAreToastedAndChangeNothing() throws Exception {
		SettingActivity settings = settings();
		// A session id the server does not know, so every call below is rejected.
		Preferences.getInstance().setSessionId("expired");

		AlertDialog dialog = nicknameDialog(settings);
		((EditText) shadowOf(dialog).getView()).setText("Neptune");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertToast("not logged in");
		// Both the title and Preferences keep the old name after the rejected save.
		assertEquals("Ann", ((TextView) settings.findViewById(R.id.nickname_edittext)).getText().toString());
		assertEquals("Ann", Preferences.getInstance().getName());

		File picked = photo(new File(app().getCacheDir(), "picked.png"));
		cropAndSave(settings, pickAvatar(settings, 0), new Intent().setData(Uri.fromFile(picked)));
		assertToast("not logged in");
		// The stored avatar keeps its previous name, so a failed upload does not replace it
		// locally.
		assertEquals("avatar.png", Preferences.getInstance().getAvatar());

		ActivityFeedback feedback = open(settings, R.id.feedback_button, ActivityFeedback.class);
		((EditText) feedback.findViewById(R.id.text_comment)).setText("Hello");
		feedback.findViewById(R.id.btn_save).performClick();
		assertToast("not logged in");
		// The feedback screen stays open so the text is not lost.
		assertFalse(feedback.isFinishing());

		// A failed moreapps call (run inline here, so it is over once the screen is up) leaves the list empty.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityMoreApps apps = open(settings, R.id.more_apps_button, ActivityMoreApps.class);
		assertEquals(0, ((ListView) apps.findViewById(R.id.chat_message_listview)).getAdapter().getCount());
	}

	// ---- helpers ----

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The settings screen, started with the intent the beach's avatar button builds. */
	static SettingActivity settings() {
		// An explicit intent with no extras, matching how the beach's avatar button starts
		// settings.
		return Robolectric.buildActivity(SettingActivity.class, new Intent(app(), SettingActivity.class)).setup().get();
	}

	/** Clicks the button and starts the activity it asked for. */
	static <T extends Activity> T open(Activity from, int button, Class<T> type) {
		from.findViewById(button).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// Checks the click asked for the expected screen before building it from that same intent,
		// so its extras carry over.
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	static AlertDialog nicknameDialog(SettingActivity settings) {
		settings.findViewById(R.id.avatar_layout).performClick();
		// Item 2 is "Edit nickname" in the avatar dialog's list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens the avatar dialog, checks its items, taps one and returns the intent it started. */
	static Intent pickAvatar(SettingActivity settings, int item) {
		settings.findViewById(R.id.avatar_layout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "Choose from gallery", "Take a photo", "Edit nickname", "Cancel" },
				shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(item);
		// Returns the recorded request so a later receiveResult can be matched to it.
		return shadowOf(settings).getNextStartedActivityForResult().intent;
	}

	static File photo(File file) throws Exception {
		file.getParentFile().mkdirs();
		// A 60 by 50 bitmap written as PNG; PNG ignores the quality value of 100.
		Bitmap bitmap = Bitmap.createBitmap(60, 50, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Returns the picker's result, then saves in CropImage and hands its result back. */
	static void cropAndSave(SettingActivity settings, Intent request, Intent picked) {
		// The request intent must be the one recorded by the start, or the result goes unmatched.
		shadowOf(settings).receiveResult(request, Activity.RESULT_OK, picked);
		Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		ViewGroup content = cropper.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// Hands CropImage's result back against the crop request, as the system would on return.
		shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
	}

	/** Crops and uploads; returns the new avatar once the server has it and the screen shows it. */
	static String cropAndUpload(SettingActivity settings, Intent request, Intent picked) throws Exception {
		String old = Preferences.getInstance().getAvatar();
		cropAndSave(settings, request, picked);
		// Polls until the stored avatar name changes, which marks the upload as accepted.
		assertTrue(AppTestSupport.waitFor(() -> !old.equals(Preferences.getInstance().getAvatar()), 10000));
		String avatar = Preferences.getInstance().getAvatar();
		// Compares the local file with the bytes the server returns for the same name, proving the
		// upload was complete.
		byte[] local = Files.readAllBytes(ApiClient.getFileInAppDir(avatar).toPath());
		try (java.io.InputStream in = new URL(ApiClient.resolveUrl(avatar)).openStream()) {
			assertArrayEquals(local, in.readAllBytes());
		}
		ImageView view = settings.findViewById(R.id.image_avatar);
		assertTrue(AppTestSupport.waitFor(() -> shows(view, avatar), 10000));
		return avatar;
	}

	/** Whether the view shows a bitmap the image loader loaded for the uri. */
	static boolean shows(ImageView view, String uri) {
		Bitmap shown = bitmap(view);
		// The shown bitmap must be one the loader cached for this uri, so a placeholder or the
		// previous avatar does not count.
		return shown != null && MemoryCacheUtils.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache()).contains(shown);
	}

	static Bitmap bitmap(ImageView view) {
		// Null when the view holds no drawable or a drawable that is not a BitmapDrawable.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	static int switchDrawable(Activity activity, int button) {
		// Index 2 of the compound drawables is the right-hand one; Robolectric reports the
		// resource it came from.
		return shadowOf(((Button) activity.findViewById(button)).getCompoundDrawables()[2]).getCreatedFromResId();
	}

	/** The balance the coins screen shows when opened from the beach's settings. */
	static String balance(ActivityDriftBottle beach) {
		// Walks beach, settings, coins, so the balance is read through the same screens a user
		// takes.
		ActivityMyMoney money = open(open(beach, R.id.img_user, SettingActivity.class), R.id.my_wealth_button, ActivityMyMoney.class);
		money.findViewById(R.id.recharge_12_button).performClick();
		// Tapping a recharge option must not start any activity.
		assertNull(shadowOf(money).getNextStartedActivity());
		return ((TextView) money.findViewById(R.id.balance_button)).getText().toString();
	}

	/** Fishes a bottle as FetchBottleTask does and returns the notification its drift raised. */
	static Notification driftNotification() throws Exception {
		NotificationManager nm = notifications();
		// Clears earlier notifications so notification 1, read below, is the one this send raises.
		nm.cancelAll();
		// A bottle_get frame addressed to "50000", as FetchBottleTask sends it.
		MessageService.getInstance().send(new JSONObject().put("_id", UUID.randomUUID().toString())
				.put("ct", System.currentTimeMillis()).put("fun", "bottle_get").put("to", "50000"));
		assertTrue(AppTestSupport.waitFor(() -> shadowOf(nm).getNotification(1) != null, 10000));
		return shadowOf(nm).getNotification(1);
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static void assertToast(String text) throws InterruptedException {
		assertTrue(AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Cleared so the next assertToast cannot match this toast again.
		ShadowToast.reset();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Lets tasks posted by the click run before the caller checks their effects.
		AppTestSupport.advance(0);
	}

	/** The next AppDownloadService start the app asked for, or null. */
	static Intent startedDownload() {
		Intent intent;
		// Drains the started-services queue, skipping other services; anything taken here is gone
		// for later calls.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (AppDownloadService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	/** Whether the app's download showed 0 %, then "done", then went away; clears the record then. */
	static boolean notified(String app) {
		List<String> log = RecordingNotifications.log;
		String title = "正在下载" + app;
		// Needs at least four entries: the second is the 0% text, the next to last the finished
		// text, the last a cancel, e.g. [first, title 0%, title finished, cancel].
		boolean done = log.size() >= 4 && log.get(1).equals(title + " 0%")
				&& log.get(log.size() - 2).equals(title + " 下载完成") && log.get(log.size() - 1).equals("cancel");
		if (done) {
			// Clears only on a match, so the next app's download is checked against a fresh log.
			log.clear();
		}
		return done;
	}

	/** Runs AppDownloadService for the intent the app started. */
	static void download(Intent intent) {
		// create then startCommand runs the service's start handling inline, with flags 0 and
		// start id 1.
		Robolectric.buildService(AppDownloadService.class, intent).create().startCommand(0, 1);
	}

	@SuppressWarnings("unchecked")
	static List<JSONObject> feedbacks() throws Exception {
		// Copies under the server's lock so the list is not read while the server adds feedback.
		synchronized (AppTestSupport.server()) {
			return new ArrayList<>((List<JSONObject>) AppTestSupport.field(AppTestSupport.server(), "feedbacks"));
		}
	}

	/** Keeps what each notify showed (ticker and progress text) and each cancel, in order. */
	@Implements(NotificationManager.class)
	public static class RecordingNotifications extends ShadowNotificationManager {
		/**
		 * A synchronized list, as notify and cancel can come from the download's own threads.
		 */
		static final List<String> log = Collections.synchronizedList(new ArrayList<>());

		@Override
		@Implementation
		protected void notify(String tag, int id, Notification n) {
			// Only the upgrade layout is logged; its RemoteViews are inflated to read the progress
			// text beside the ticker.
			if (n.contentView != null && n.contentView.getLayoutId() == com.kd128.base.R.layout.app_upgrade_notification) {
				View view = n.contentView.apply(app(), null);
				log.add(n.tickerText + " " + ((TextView) view.findViewById(com.kd128.base.R.id.progressText)).getText());
			}
			super.notify(tag, id, n);
		}

		@Override
		@Implementation
		protected void cancel(String tag, int id) {
			// Cancels of id 1 are left out, so only the other ids' cancels appear in the download
			// record.
			if (id != 1) {
				log.add("cancel");
			}
			super.cancel(tag, id);
		}
	}
}
