/*
 * Robolectric tests of the account flows: register, log in, reset password, the email carried
 * between login pages, first-run avatar and name setup, and logout. Logout is covered both when
 * the server ends the session and when the user confirms it in settings. AppTestSupport.reset and
 * AppTestSupport.server run before each test. Server answers arrive asynchronously, so helpers
 * poll with waitFor for up to 10 seconds before asserting. Views are driven by id through the
 * type, text and shakes helpers.
 */
package com.kd128.driftbottle;

import static com.kd128.driftbottle.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kd128.driftbottle.activity.ActivityDriftBottle;
import com.kd128.driftbottle.activity.InitialActivity;
import com.kd128.driftbottle.activity.LoginActivity;
import com.kd128.driftbottle.activity.SettingActivity;
import com.kd128.driftbottle.camera.CropImage;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.service.MessageService;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * BAD_EMAIL is the toast expected for a malformed address; ELSEWHERE is the dialog message
	 * expected once the session was ended by a login on another device.
	 */
	static final String BAD_EMAIL = "请输入正确的邮箱", ELSEWHERE = "You already login somewhere else";

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		AppTestSupport.server();
	}

	static LoginActivity login() {
		// setup() takes the activity through create, start and resume, so its views exist and take
		// clicks.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks and returns whether the field shook. */
	static boolean shakes(Activity a, int click, int field) {
		// Clearing first means any animation found afterwards was started by this click.
		a.findViewById(field).clearAnimation();
		a.findViewById(click).performClick();
		return a.findViewById(field).getAnimation() != null;
	}

	static void assertToast(String text) throws Exception {
		// The toast follows an asynchronous server call, so the exact text is polled before it is
		// asserted.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	static String started(Activity a) throws Exception {
		// peek waits without consuming the intent; get then removes it, so the next call sees the
		// following start.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static File png(int width, int height) throws Exception {
		File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		// A black image of the given size, written as a real PNG file in the app's cache folder.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** A user registered on the server with no name and avatar yet, signed in as after register. */
	static JSONObject newUser() throws Exception {
		JSONObject user = AppTestSupport.register();
		AppTestSupport.signIn(user, "");
		Preferences.getInstance().setAvatar("");
		return user;
	}

	/** The same user logs in on another device: the server ends this one's session. */
	static void loginElsewhere(JSONObject user) throws Exception {
		// The login goes straight through ApiClient with the password the tests use to sign in,
		// not through any screen.
		ApiClient.callApi("base", "login", new JSONObject().put("email", user.getString("email")).put("password", "secret"), null, null);
	}

	/** Waits for the logout dialog (login elsewhere or the settings' confirm) and confirms it. */
	static void confirmLoggedOut(Activity a, String message) throws Exception {
		// Matching the message ensures that the dialog confirmed is the logout one.
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class.getName(), started(a));
		// Confirming must clear both stored ids to "", open LoginActivity and finish the current
		// screen.
		assertEquals("", Preferences.getInstance().getSessionId());
		assertEquals("", Preferences.getInstance().getUserId());
		assertTrue(a.isFinishing());
	}

	@Test
	public void registerChecksInputAndServerErrorsThenGoesToSetup() throws Exception {
		LoginActivity a = login();
		type(a, R.id.login_reg_email_input, "not-an-email");
		// A malformed address shakes the email field and shows BAD_EMAIL.
		assertTrue(shakes(a, R.id.login_regist, R.id.login_reg_email_input));
		assertEquals(BAD_EMAIL, ShadowToast.getTextOfLatestToast());

		type(a, R.id.login_reg_email_input, "new" + System.nanoTime() + "@test.example");
		// With a valid address but no password, the password field shakes instead.
		assertTrue(shakes(a, R.id.login_regist, R.id.login_reg_pwd_input));

		JSONObject taken = AppTestSupport.register();
		// An address already registered is refused by the server, and the refusal is shown as a
		// toast.
		type(a, R.id.login_reg_email_input, taken.getString("email"));
		type(a, R.id.login_reg_pwd_input, "pw");
		a.findViewById(R.id.login_regist).performClick();
		assertToast("用户已经存在，请登陆");

		// A unique address, made unique by nanoTime, registers with the password still typed and
		// opens first-run setup.
		type(a, R.id.login_reg_email_input, "fresh" + System.nanoTime() + "@test.example");
		a.findViewById(R.id.login_regist).performClick();
		assertEquals(InitialActivity.class.getName(), started(a));
		assertEquals(36, Preferences.getInstance().getUserId().length());
		assertTrue(Preferences.getInstance().isLoggedIn(a));
		// a user marked logged in starts on the login page next time
		assertEquals(1, ((ViewPager) login().findViewById(R.id.welcome_pager)).getCurrentItem());
	}

	@Test
	public void logInReportsWrongPasswordAndUnknownUserThenReachesTheBeach() throws Exception {
		JSONObject user = newUser();
		// with a name and an avatar on the server the login goes to the beach
		ApiClient.callApi("base", "setavatar", new JSONObject().put("name", "Ann"), new JSONObject().put("file", png(8, 8)), null);
		// With the stored session cleared, the login below is what creates the session used
		// afterwards.
		Preferences.getInstance().setSessionId("");

		LoginActivity a = login();
		a.findViewById(R.id.login_back1).performClick();
		// login_back1 leaves the register page, which the sign-in title confirms.
		assertEquals(text(a, R.id.titlebar_text), a.getString(R.string.sign_in));
		type(a, R.id.login_email_input, "x");
		assertTrue(shakes(a, R.id.login_submit, R.id.login_email_input));
		assertEquals(BAD_EMAIL, ShadowToast.getTextOfLatestToast());

		type(a, R.id.login_email_input, user.getString("email"));
		type(a, R.id.login_password_input, "wrong");
		a.findViewById(R.id.login_submit).performClick();
		// Wrong-password and unknown-user answers each show their own toast.
		assertToast("密码错误");

		type(a, R.id.login_email_input, "nobody" + System.nanoTime() + "@test.example");
		a.findViewById(R.id.login_submit).performClick();
		assertToast("用户不存在");

		type(a, R.id.login_email_input, user.getString("email"));
		type(a, R.id.login_password_input, "secret");
		a.findViewById(R.id.login_submit).performClick();
		// A correct login for a user with a name and avatar opens the beach, stores the server's
		// name and requests MessageService.
		assertEquals(ActivityDriftBottle.class.getName(), started(a));
		assertEquals("Ann", Preferences.getInstance().getName());
		assertEquals(MessageService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void resetPasswordReportsUnknownUserAndSendsTheMail() throws Exception {
		JSONObject user = AppTestSupport.register();
		LoginActivity a = login();
		a.findViewById(R.id.login_back1).performClick();
		a.findViewById(R.id.login_forgot_link).performClick();
		assertEquals(text(a, R.id.titlebar_text), a.getString(R.string.find_password));
		type(a, R.id.login_reset_email_input, "bad");
		// A malformed address shakes the reset field.
		assertTrue(shakes(a, R.id.login_reset_submit, R.id.login_reset_email_input));

		type(a, R.id.login_reset_email_input, "nobody" + System.nanoTime() + "@test.example");
		a.findViewById(R.id.login_reset_submit).performClick();
		assertToast("用户不存在");

		type(a, R.id.login_reset_email_input, user.getString("email"));
		a.findViewById(R.id.login_reset_submit).performClick();
		// A known address gets the mail-sent toast.
		assertToast("我们给你邮箱发送了邮件，请按照邮件提示找回密码");
	}

	@Test
	public void emailTypedOnOnePageIsCarriedToTheOthers() throws Exception {
		LoginActivity a = login();
		type(a, R.id.login_reg_email_input, "ann@test.example");
		a.findViewById(R.id.login_back1).performClick();
		// EmailTextWatcher has copied the register page's address to the sign-in field and the
		// forgot field.
		assertEquals("ann@test.example", text(a, R.id.login_email_input));
		a.findViewById(R.id.login_forgot_link).performClick();
		assertEquals("ann@test.example", text(a, R.id.login_reset_email_input));

		// Typing on the forgot page overwrites both other pages, so copying works in every
		// direction.
		type(a, R.id.login_reset_email_input, "bob@test.example");
		a.findViewById(R.id.login_back2).performClick();
		assertEquals("bob@test.example", text(a, R.id.login_email_input));
		assertEquals("bob@test.example", text(a, R.id.login_reg_email_input));
	}

	/** Taps the avatar, picks a photo from the gallery and saves its crop. */
	static void pickAvatar(InitialActivity a) throws Exception {
		a.findViewById(R.id.avatar_image).performClick();
		// Item 0 of the avatar dialog opens the gallery with request code 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1, gallery.requestCode);
		// A 600x400 photo comes back, and the app then starts CropImage, which this helper runs
		// itself.
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(600, 400))));

		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		// CropImage builds its layout in code: content's first child is the vertical LinearLayout,
		// whose child 0 is the preview and child 1 the save button.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// The cropper's result is passed back to the setup screen by hand.
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		shadowOf(a).clearNextStartedActivities();
		ImageView avatar = a.findViewById(R.id.avatar_image);
		// the cropped 400x400 avatar replaces the default picture
		assertTrue(waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 400, 10000));
		// Lets 700 ms of scheduled work run before callers check the pager.
		AppTestSupport.advance(700);
	}

	@Test
	public void firstRunSetupPicksAvatarAndNameThenReachesTheBeach() throws Exception {
		newUser();
		InitialActivity a = Robolectric.buildActivity(InitialActivity.class).setup().get();
		// Next before any avatar is chosen shakes the avatar instead of moving on.
		assertTrue(shakes(a, R.id.next_layout_button, R.id.avatar_image));

		pickAvatar(a);
		ViewPager pager = a.findViewById(R.id.welcome_pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(a.getString(R.string.save), text(a, R.id.next_layout_button));
		// On the name page the button reads save, and an empty name shakes the field.
		assertTrue(shakes(a, R.id.next_layout_button, R.id.nickname_edittext));

		// Surrounding spaces are trimmed, so " Ann " must be stored as "Ann" both in Preferences
		// and on the server.
		type(a, R.id.nickname_edittext, " Ann ");
		a.findViewById(R.id.next_layout_button).performClick();
		assertEquals(ActivityDriftBottle.class.getName(), started(a));
		assertEquals("Ann", Preferences.getInstance().getName());
		JSONObject me = DriftBottleApplication.getInstance().getUserInfo(Preferences.getInstance().getUserId());
		assertEquals("Ann", me.getString("name"));
		// The avatar key the server holds must match the one kept in Preferences.
		assertEquals(me.getString("avatar"), Preferences.getInstance().getAvatar());
		// A start request for the message service must have been made.
		assertNotNull(AppTestSupport.startRequestedServices());
	}

	@Test
	public void setupLogsOutWhenTheServerAnswers401() throws Exception {
		JSONObject user = newUser();
		InitialActivity a = Robolectric.buildActivity(InitialActivity.class).setup().get();
		pickAvatar(a);
		// The session ends after the avatar upload, so the name save is the call the server
		// refuses.
		loginElsewhere(user);
		type(a, R.id.nickname_edittext, "Ann");
		a.findViewById(R.id.next_layout_button).performClick();
		confirmLoggedOut(a, ELSEWHERE);
	}

	@Test
	public void beachLogsOutWhenLoggedInElsewhere() throws Exception {
		// Every media source gets a 1000 ms duration with no preparation delay, so the beach's
		// players can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		JSONObject user = newUser();
		Preferences.getInstance().setName("Ann");
		Preferences.getInstance().setAvatar("a.jpg");
		// as the app does when it starts with a stored session
		DriftBottleApplication.getInstance().onBootCompleted();
		// Runs the services that onBootCompleted requested.
		AppTestSupport.startRequestedServices();
		ActivityDriftBottle a = Robolectric.buildActivity(ActivityDriftBottle.class).setup().get();
		loginElsewhere(user);
		confirmLoggedOut(a, ELSEWHERE);
	}

	@Test
	public void settingsLogOutAfterConfirming() throws Exception {
		AppTestSupport.signIn(AppTestSupport.register(), "Ann");
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Logout asks first, and its dialog carries confirm_logout rather than the elsewhere
		// message.
		a.findViewById(R.id.logout_button).performClick();
		confirmLoggedOut(a, a.getString(R.string.confirm_logout));
	}
}
