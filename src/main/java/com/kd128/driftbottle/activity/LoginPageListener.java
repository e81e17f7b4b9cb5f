/*
 * Keeps the login screen's title in step with the page the pager has settled on.
 */
package com.kd128.driftbottle.activity;

import android.support.v4.view.ViewPager;

import com.kd128.driftbottle.R;

/**
 * Events of tab changing on this pager.
 *
 */
class LoginPageListener implements ViewPager.OnPageChangeListener {
    final LoginActivity activity;

    LoginPageListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Page index maps to title: 0 sign-up, 1 sign-in, 2 find-password.
     */
    @Override
    public void onPageSelected(int position) {
        // Any index outside 0 to 2 leaves title null, and setText(null) then shows an empty title.
        String title = null;
        if (position == 0)
            title = activity.getString(R.string.sign_up);
        else if (position == 1)
            title = activity.getString(R.string.sign_in);
        else if (position == 2)
            title = activity.getString(R.string.find_password);

        activity.titleView.setText(title);
    }
}
