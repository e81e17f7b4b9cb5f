/*
 * Runs a two-page setup pager: the first page takes an avatar that is picked and cropped through
 * the inherited picker, and the second takes a nickname. Swiping is turned off, so the next button
 * drives the steps. A crop names a fresh file through getCropAvatarPath, lastFileName keeps that
 * name across recreation, and both onActivityResult and the upload step read that file back. A
 * logout broadcast receiver is registered for the activity's lifetime, and
 * showLoginElsewhereDialog shows a blocking dialog whose OK button goes to InitialLogoutListener.
 */
package com.kd128.driftbottle.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.widget.EnableViewPager;

import java.io.File;
import java.util.UUID;

public class InitialActivity extends AvatarPickActivity implements
		View.OnClickListener {

	BroadcastReceiver logoutReceiver;
	View avatarPage;
	View inputPage;
	TextView nextButton;
	TextView titleView;
	EnableViewPager pager;
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initial);

		findViewById(R.id.next_layout_button).setOnClickListener(this);
		nextButton = (TextView) findViewById(R.id.next_layout_button);

		titleView = (TextView) findViewById(R.id.titlebar_text);
		pager = (EnableViewPager) findViewById(R.id.welcome_pager);
		// Swiping is off, so the user can only move forward through onClick, and the page-0 check
		// there reads this same flag.
		pager.setPagingEnabled(false);
		pager.setAdapter(new InitialPagerAdapter(this));
		pager.setOnPageChangeListener(new InitialPageListener(this));

		// Registered once per instance and unregistered in onDestroy, which also clears the field.
		if (logoutReceiver == null) {
			IntentFilter filter = new IntentFilter("DRIFT_LOGOUT");
			logoutReceiver = new InitialLogoutReceiver(this);
			registerReceiver(logoutReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(logoutReceiver);
		logoutReceiver = null;
	}

	public void showLoginElsewhereDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("You already login somewhere else");

		builder.setPositiveButton(getResources().getString(R.string.ok),
				new InitialLogoutListener(this));

		AlertDialog dialog = builder.create();
		// Not cancelable, so the back key cannot dismiss it and the OK listener is the only way
		// out.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.avatar_image) {
			showPickDialog();
		} else if (v.getId() == R.id.next_layout_button) {

			// While paging stays disabled on page 0, the step is refused with a shake of the
			// avatar. Once paging has been enabled, the final else moves to page 1 instead.
			if (pager.getCurrentItem() == 0 && !pager.getPagingEnabled()) {
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				findViewById(R.id.avatar_image).startAnimation(shake);
				return;
			} else if (pager.getCurrentItem() == 1) {

				File avatarFile = ApiClient.getFileInAppDir(lastFileName);

				EditText nameInput = (EditText) inputPage
						.findViewById(R.id.nickname_edittext);

				String name = nameInput.getText().toString().trim();

				// The name is already trimmed, so whitespace alone counts as empty. With a name
				// but no file at lastFileName, nothing happens.
				if (name.length() == 0) {
					nameInput.startAnimation(AnimationUtils.loadAnimation(this,
							R.anim.shake));
				} else if (avatarFile.exists() && name.trim().length() > 0) {
					new AvatarUploadTask(this, avatarFile, name).executeTask(new Void[0]);
				}

			} else {
				pager.setCurrentItem(1, true);
				return;
			}
		}
	}

	String lastFileName;

	@Override
	public String getCropAvatarPath() {
		// Each crop gets a new random name, stored so that onActivityResult and the upload both
		// read the same file.
		lastFileName = UUID.randomUUID().toString() + ".jpg";
		return ApiClient.getFileInAppDir(lastFileName).getAbsolutePath();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Kept across recreation, because the crop result can arrive after the activity has been
		// rebuilt.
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
			File avatarFile = ApiClient.getFileInAppDir(lastFileName);
			new AvatarLoadTask(this, avatarFile).executeTask(new Void[0]);
		}
	}

}
