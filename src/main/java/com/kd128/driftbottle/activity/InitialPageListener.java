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

    InitialPageListener(InitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Page 0 shows the upload hint with a Next button. Every other page shows the name prompt with
     * a Save button (it uploads), so an added page would get page-1 texts.
     */
    @Override
    public void onPageSelected(int position) {
        String title =
                activity.getResources().getString(
                        position == 0 ? R.string.upload_hint : R.string.set_name);
        activity.titleView.setText(title);

        String button =
                activity.getResources().getString(
                        position == 0 ? R.string.next_step : R.string.save);
        activity.nextButton.setText(button);
    }
}
