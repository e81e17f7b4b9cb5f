/*
 * Builds the login screen's pages on demand and ties them to the activity: page buttons and links
 * send clicks to the activity, each email field gets an EmailTextWatcher holding this adapter, and
 * the activity's input fields exist only once their page has been built. Position 0 is
 * registration, 1 login and 2 password reset; the ternaries in destroyItem and instantiateItem
 * must all keep that same mapping.
 */
package com.kd128.driftbottle.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.kd128.driftbottle.R;

/**
 * A three-page pager for register, login and forgot password. Pages and their input fields are
 * created lazily and cached on the activity.
 */
class LoginPagerAdapter extends PagerAdapter {
    final LoginActivity activity;
    /**
     * Starts false and is not otherwise changed in this file; each EmailTextWatcher receives this
     * adapter and so can reach it.
     */
    boolean copyingEmail;

    LoginPagerAdapter(LoginActivity activity) {
        copyingEmail = false;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView(position == 1 ? activity.loginPage : (position == 0 ? activity.registerPage : activity.forgotPage));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        if (position == 1) {
            if (activity.loginPage == null) {
                activity.loginPage = activity.getLayoutInflater().inflate(R.layout.activity_login_page1, (ViewGroup)container, false);

                // The forgot link and the submit button both report to the activity's single click
                // handler.
                activity.loginPage.findViewById(R.id.login_forgot_link).setOnClickListener(activity);
                activity.loginPage.findViewById(R.id.login_submit).setOnClickListener(activity);

                // loginEmailInput is assigned only here, so it stays null until the login page has
                // been built.
                activity.loginEmailInput = (EditText)activity.loginPage.findViewById(R.id.login_email_input);
                activity.loginEmailInput.addTextChangedListener(new EmailTextWatcher(this));
                activity.loginPasswordInput = (EditText)activity.loginPage.findViewById(R.id.login_password_input);
            }
        } else if (position == 0) {
            if (activity.registerPage == null) {
                activity.registerPage = activity.getLayoutInflater().inflate(R.layout.activity_login_page2, (ViewGroup)container, false);

                activity.registerPage.findViewById(R.id.login_read_eula).setOnClickListener(activity);
                activity.registerPage.findViewById(R.id.login_regist).setOnClickListener(activity);
                activity.registerPage.findViewById(R.id.login_back1).setOnClickListener(activity);

                activity.registerEmailInput = (EditText)activity.registerPage.findViewById(R.id.login_reg_email_input);
                // Each email field gets its own watcher instance, all bound to this same adapter.
                activity.registerEmailInput.addTextChangedListener(new EmailTextWatcher(this));
                activity.registerPasswordInput = (EditText)activity.registerPage.findViewById(R.id.login_reg_pwd_input);
            }
        } else if (position == 2) {
            if (activity.forgotPage == null) {
                activity.forgotPage = activity.getLayoutInflater().inflate(R.layout.activity_login_page3, (ViewGroup)container, false);

                activity.forgotPage.findViewById(R.id.login_reset_submit).setOnClickListener(activity);
                activity.forgotPage.findViewById(R.id.login_back2).setOnClickListener(activity);

                activity.forgotEmailInput = (EditText)activity.forgotPage.findViewById(R.id.login_reset_email_input);
                // Created after the login page, so it starts with the address typed so far.
                activity.forgotEmailInput.setText(activity.loginEmailInput.getText());
                activity.forgotEmailInput.addTextChangedListener(new EmailTextWatcher(this));
            }
        }

        ((ViewPager)container).addView(position == 1 ? activity.loginPage : (position == 0 ? activity.registerPage : activity.forgotPage));

        return position == 1 ? activity.loginPage : (position == 0 ? activity.registerPage : activity.forgotPage);
    }
}
