package com.kd128.driftbottle.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.kd128.driftbottle.R;

/**
 * A two-page pager that reuses its views: each page is inflated once and kept on the activity,
 * then re-added when the pager asks for it again.
 */
class InitialPagerAdapter extends PagerAdapter {
    final InitialActivity activity;

    InitialPagerAdapter(InitialActivity initialactivity) {
        super();
        activity = initialactivity;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // Each page's key object is the page view itself, as returned by instantiateItem.
        return view == obj;
    }

    @Override
    public void destroyItem(View view, int i, Object obj) {
        ((ViewPager)view).removeView(i == 0 ? activity.unusedView : activity.inputPage);
    }

    @Override
    public Object instantiateItem(View view, int i) {
        if (i == 0) {
            // Inflated only once; the click listener is attached only at that point, so it is
            // never added twice.
            if (activity.unusedView == null) {
                activity.unusedView = activity.getLayoutInflater().inflate(R.layout.activity_initial_page1, (ViewGroup)view, false);

                activity.unusedView.findViewById(R.id.avatar_image).setOnClickListener(activity);
            }
        } else if (activity.inputPage == null) {
            activity.inputPage = activity.getLayoutInflater().inflate(R.layout.activity_initial_page2, (ViewGroup)view, false);
        }

        ((ViewPager)view).addView(i == 0 ? activity.unusedView : activity.inputPage);

        // The returned object must be the same view that was added, for isViewFromObject to match
        // it.
        return i == 0 ? activity.unusedView : activity.inputPage;
    }
}
