/*
 * When the list's end first comes into view, a background task loads the stored sessions once. The
 * result replaces the activity's friends list, and the adapter is told to redraw.
 */
package com.kd128.driftbottle.activity;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.kd128.task.BaseAsyncTask;

import java.util.List;

/**
 * Loads the stored sessions into ActivityFriendAdd's list the first time its end shows.
 */
class FriendListScrollListener implements AbsListView.OnScrollListener {
    final ActivityFriendAdd activity;
    boolean loaded;

    FriendListScrollListener(ActivityFriendAdd activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(final AbsListView view, int first, int visible, int total) {
        // The end shows when first + visible reaches total: first 5, visible 10 and total 15
        // loads, but total 16 waits. An empty list (0 + 0 < 0 is false) loads at once. The flag is
        // set before the task starts, so later scroll events do not start a second load.
        if (loaded || first + visible < total) return;
        loaded = true;
        new BaseAsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                return SessionListLoadTask.loadSessions(activity);
            }

            @Override
            protected void onPostExecute(Object result) {
                activity.friends = (List) result;
                ((BaseAdapter) view.getAdapter()).notifyDataSetChanged();
            }
        }.executeTask();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
    }
}
