package com.kd128.driftbottle.activity;

import android.support.v4.view.ViewPager;

import com.kd128.driftbottle.R;

/**
 * Events of tab changing on this pager.
 *
 */
class LoginPageListener implements ViewPager.OnPageChangeListener {
    final LoginActivity activity;

    LoginPageListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public void onPageScrollStateChanged(int arg) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Page index maps to title: 0 sign-up, 1 sign-in, 2 find-password.
     */
    @Override
    public void onPageSelected(int arg0) {
        // Any other index leaves the title null, which clears the status text.
        String title = null;
        if (arg0 == 0)
            title = activity.getString(R.string.sign_up);
        else if (arg0 == 1)
            title = activity.getString(R.string.sign_in);
        else if (arg0 == 2)
            title = activity.getString(R.string.find_password);

        activity.statusText.setText(title);
    }
}
