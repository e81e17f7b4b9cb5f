/*
 * Shows and edits the signed-in user's settings: nickname, email, avatar, two sound switches and
 * links to other screens, all read from and written to the Preferences singleton. Avatar changes
 * go through the inherited crop flow: getCropAvatarPath picks a fresh file name, lastFileName
 * carries it across recreation, and a successful crop passes that file to SetAvatarTask. The
 * picker dialog is overridden to add a nickname item. Logout goes through a confirmation dialog
 * whose listeners are separate classes. Leaving by either the back button or the back key uses the
 * same reverse fade.
 */
package com.kd128.driftbottle.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;

import java.io.File;
import java.util.UUID;

public class SettingActivity extends AvatarPickActivity implements
		View.OnClickListener {

	TextView accountView;
	TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restored here as well as in onRestoreInstanceState, so the name is known as soon as the
		// activity is created.
		if (savedInstanceState != null) {
			lastFileName = savedInstanceState.getString("lastfname");
		}

		setContentView(R.layout.activity_setting);

		findViewById(R.id.back_button).setOnClickListener(this);
		findViewById(R.id.avatar_layout).setOnClickListener(this);
		findViewById(R.id.liked_me_button).setOnClickListener(this);
		findViewById(R.id.more_apps_button).setOnClickListener(this);
		findViewById(R.id.feedback_button).setOnClickListener(this);
		findViewById(R.id.my_wealth_button).setOnClickListener(this);
		findViewById(R.id.logout_button).setOnClickListener(this);
		findViewById(R.id.about_button).setOnClickListener(this);
		findViewById(R.id.terms_button).setOnClickListener(this);
		findViewById(R.id.image_avatar).setOnClickListener(this);

		boolean isMusicOn = Preferences.getInstance().isMusicEnabled();

		Button musicButton = (Button) findViewById(R.id.music_on_button);

		// switch1 marks on and switch2 marks off, and the click handler uses the same mapping
		// after a toggle.
		musicButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				isMusicOn ? R.drawable.switch1 : R.drawable.switch2, 0);
		musicButton.setOnClickListener(this);

		boolean isMessageOn = Preferences.getInstance().isMessageSoundEnabled();

		Button messageButton = (Button) findViewById(R.id.message_sound_button);

		messageButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				isMessageOn ? R.drawable.switch1 : R.drawable.switch2, 0);
		messageButton.setOnClickListener(this);

		// Despite its id, this view only displays the stored name; editing goes through
		// showNicknameDialog.
		titleView = (TextView) findViewById(R.id.nickname_edittext);
		titleView
				.setText(Preferences.getInstance().getName());

		accountView = (TextView) findViewById(R.id.account_id_text);
		accountView.setText(Preferences.getInstance().getEmail());

		loadAvatar();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	final void loadAvatar() {
		String path = Preferences.getInstance().getAvatar();
		// With no stored avatar, the layout's default image stays in place.
		if (path != null && path.length() > 0) {
			ImageView avatarView = (ImageView) findViewById(R.id.image_avatar);
			ImageLoader.getInstance().displayImage(path, avatarView);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button) {
			finish();
			overridePendingTransition(R.anim.fade_back_in, R.anim.fade_back_out);
		} else if (v.getId() == R.id.feedback_button) {
			startActivity(new Intent(this, ActivityFeedback.class));

			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else if (v.getId() == R.id.my_wealth_button) {
			startActivity(new Intent(this, ActivityMyMoney.class));

			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else if (v.getId() == R.id.avatar_layout) {
			showPickDialog();

		} else if (v.getId() == R.id.logout_button) {
			confirmLogout(this);

		} else if (v.getId() == R.id.music_on_button) {
			// Flips the stored value first and then redraws the switch from the new value, so the
			// icon and the preference stay in step.
			boolean isChecked = !Preferences.getInstance().isMusicEnabled();
			Preferences.getInstance().setMusicEnabled(isChecked);
			((Button) findViewById(R.id.music_on_button))
					.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							isChecked ? R.drawable.switch1 : R.drawable.switch2,
							0);
		} else if (v.getId() == R.id.message_sound_button) {
			// Same flip-then-redraw pattern, applied to the message sound setting.
			boolean isChecked = !Preferences.getInstance()
					.isMessageSoundEnabled();
			Preferences.getInstance().setMessageSoundEnabled(isChecked);
			((Button) findViewById(R.id.message_sound_button))
					.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							isChecked ? R.drawable.switch1 : R.drawable.switch2,
							0);
		} else if (v.getId() == R.id.liked_me_button) {
			ShareTask shareTask = new ShareTask(this);
			shareTask.executeTask(new Void[0]);
		} else if (v.getId() == R.id.more_apps_button) {
			Intent intent = new Intent(this, ActivityMoreApps.class);
			startActivity(intent);
		} else if (v.getId() == R.id.terms_button) {
			Intent intent = new Intent(this, ActivityWeb.class);
			// Both web entries open ActivityWeb with a url extra and a title extra.
			intent.putExtra("url", "http://site.example/agreement");
			intent.putExtra("title", getString(R.string.terms));
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else if (v.getId() == R.id.about_button) {
			Intent intent = new Intent(this, ActivityWeb.class);
			intent.putExtra("url", "http://site.example");
			intent.putExtra("title", "Drift Bottle");
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else if (v.getId() == R.id.image_avatar) {
			String uri = Preferences.getInstance().getAvatar();
			Intent intent = new Intent(this, ActivityImageViewer.class);
			intent.putExtra("uri", uri);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	@Override
	public void showPickDialog() {
		String title = "";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setCancelable(true);
		// The item order matters to AvatarSourceListener: gallery, camera, edit name, cancel.
		builder.setItems(
				new CharSequence[] { getString(R.string.gallery_photo),
						getString(R.string.take_pictures),
						getString(R.string.edit_name),
						getString(R.string.cancel) },
				new AvatarSourceListener(this));
		// If creating or showing the dialog fails, the error is logged and the click otherwise
		// does nothing.
		try {
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Log.e("SettingActivity", Log.getStackTraceString(e));
		}
	}


	private void confirmLogout(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getResources().getString(R.string.confirm_logout));

		builder.setPositiveButton(context.getResources().getString(R.string.ok),
				new SettingLogoutListener(this));

		builder.setNegativeButton(context.getResources().getString(R.string.cancel),
				new SettingDismissListener(this));

		AlertDialog dialog = builder.create();
		// Not cancelable, so only OK or Cancel closes it.
		dialog.setCancelable(false);
		dialog.show();
	}

	final void showNicknameDialog() {
		// Prefilled with the current name. NameSaveListener receives this same EditText and reads
		// the edit when OK is pressed.
		final EditText nameInput = new EditText(this);
		nameInput
				.setText(Preferences.getInstance().getName());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.update_nickname))
				.setView(nameInput)
				.setNegativeButton(getResources().getString(R.string.cancel), null);
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new NameSaveListener(this, nameInput));
		builder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event is handled here; repeats and other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.fade_back_in, R.anim.fade_back_out);
			return true;
		}
		return false;
	}

	String lastFileName;

	@Override
	public String getCropAvatarPath() {
		// Each crop gets a new random .jpg name, stored so that onActivityResult reads back the
		// same file.
		lastFileName = UUID.randomUUID().toString() + ".jpg";
		return ApiClient.getFileInAppDir(lastFileName).getAbsolutePath();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("lastfname", lastFileName);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		lastFileName = savedInstanceState.getString("lastfname");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the cropped avatar has been written to lastFileName
		if (REQUEST_CROP == requestCode && resultCode == RESULT_OK) {
			// Only a successful crop continues; a cancelled crop leaves the avatar unchanged.
			File avatarFile = ApiClient.getFileInAppDir(lastFileName);
			new SetAvatarTask(this, avatarFile).executeTask(new Void[0]);
		}
	}

}
