package com.kd128.driftbottle.activity;

import android.support.v4.view.ViewPager;

import com.kd128.driftbottle.R;

/**
 * Event listener of tabs on this pager.
 */
class InitialPageListener implements ViewPager.OnPageChangeListener {
    /**
     * Held for the listener's lifetime, so the pager should not outlive the activity.
     */
    final InitialActivity activity;

    InitialPageListener(InitialActivity initialActivity) {
        this.activity = initialActivity;
    }

    @Override
    public void onPageScrollStateChanged(int arg) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Page 0 shows the upload hint with a Next button. Every other page shows the name prompt with
     * a Save button (it uploads), so an added page would get page-1 texts.
     */
    @Override
    public void onPageSelected(int arg0) {
        String title =
                activity.getResources().getString(
                        arg0 == 0 ? R.string.upload_hint : R.string.set_name);
        activity.titleView.setText(title);

        String button =
                activity.getResources().getString(
                        arg0 == 0 ? R.string.next_step : R.string.save);
        activity.nextButton.setText(button);
    }
}
