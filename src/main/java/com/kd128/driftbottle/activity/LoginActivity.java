/*
 * Hosts a three-page pager for account entry: page 0 registers, page 1 logs in and page 2 asks for
 * a password reset. One click handler switches pages and checks input before starting
 * RegisterTask, LoginTask or PasswordResetTask. The edit-text fields are read by onClick and must
 * hold views before the matching button is handled.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.widget.EnableViewPager;

public class LoginActivity extends Activity implements View.OnClickListener {

	TextView titleView;
	EnableViewPager viewPager;

	EditText registerEmailInput;
	EditText registerPasswordInput;

	EditText loginEmailInput;
	EditText loginPasswordInput;

	EditText forgotEmailInput;

	View forgotPage;
	View registerPage;
	View loginPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		titleView = (TextView) findViewById(R.id.titlebar_text);

		viewPager = (EnableViewPager) findViewById(R.id.welcome_pager);
		viewPager.setAdapter(new LoginPagerAdapter(this));
		viewPager.setOnPageChangeListener(new LoginPageListener(this));
		titleView.setText(getString(R.string.welcome));

		// A stored login opens on the login page without animation. Otherwise the pager stays on
		// its default first page, the register form.
		if (Preferences.getInstance().isLoggedIn(this)) {
			viewPager.setCurrentItem(1, false);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.login_regist) {
			String email = registerEmailInput.getEditableText().toString();
			String passwd = registerPasswordInput.getEditableText().toString();
			// The email is checked before the password, so a bad email gets the shake and toast
			// and the password is never looked at. The password is not trimmed, so spaces alone
			// pass the length check.
			if (!ApiClient.isValidEmail(email)) {
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				registerEmailInput.startAnimation(shake);
				Toast.makeText(this, "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
				return;
			}

			if (passwd.length() == 0) {
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				registerPasswordInput.startAnimation(shake);
				return;
			}
			RegisterTask task = new RegisterTask(this, email, passwd);
			task.execute(new Void[0]);
		} else if (v.getId() == R.id.login_back1) {
			// Both back links return to the login page, page 1.
			viewPager.setCurrentItem(1, true);
		} else if (v.getId() == R.id.login_submit) {
			String email = loginEmailInput.getEditableText().toString();
			String passwd = loginPasswordInput.getEditableText().toString();
			if (!ApiClient.isValidEmail(email)) {
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				loginEmailInput.startAnimation(shake);
				Toast.makeText(this, "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
				return;
			}

			if (passwd.length() == 0) {
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				loginPasswordInput.startAnimation(shake);
				return;
			}

			LoginTask task = new LoginTask(this, email, passwd);
			task.execute(new Void[0]);

		} else if (v.getId() == R.id.register_link) {
			viewPager.setCurrentItem(0, true);
		} else if (v.getId() == R.id.login_forgot_link) {
			viewPager.setCurrentItem(2, true);
		} else if (v.getId() == R.id.login_reset_submit) {


			// The reset form only checks the email format and involves no password.
			String emailString = forgotEmailInput.getEditableText().toString();

			if (!ApiClient.isValidEmail(emailString)) {
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				forgotEmailInput.startAnimation(shake);
				Toast.makeText(this, "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
				return;
			}

			PasswordResetTask task = new PasswordResetTask(this, emailString);
			task.execute(new Void[0]);

		} else if (v.getId() == R.id.login_back2) {

			viewPager.setCurrentItem(1, true);
		}
	}

}
