/*
 * Supplies the two pages of the initial setup pager: page 0 holds the avatar image, page 1 the
 * name input. Each page view is inflated once, on first request, and cached on the activity, so
 * later instantiate calls reattach the same view and destroy calls only detach it.
 */
package com.kd128.driftbottle.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.kd128.driftbottle.R;

class InitialPagerAdapter extends PagerAdapter {
    final InitialActivity activity;

    InitialPagerAdapter(InitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This holds because instantiateItem returns the page view itself as the page key.
        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView(position == 0 ? activity.avatarPage : activity.inputPage);
    }

    @Override
    public Object instantiateItem(View container, int position) {
        if (position == 0) {
            if (activity.avatarPage == null) {
                activity.avatarPage = activity.getLayoutInflater().inflate(R.layout.activity_initial_page1, (ViewGroup)container, false);

                // The listener is wired only at first inflation; the cached view keeps it when
                // reattached.
                activity.avatarPage.findViewById(R.id.avatar_image).setOnClickListener(activity);
            }
        } else if (activity.inputPage == null) {
            activity.inputPage = activity.getLayoutInflater().inflate(R.layout.activity_initial_page2, (ViewGroup)container, false);
        }

        ((ViewPager)container).addView(position == 0 ? activity.avatarPage : activity.inputPage);

        return position == 0 ? activity.avatarPage : activity.inputPage;
    }
}
