/*
 * Reads the total unread count from the chat database off the UI thread, then shows it in the main
 * screen's unread badge. A count of 0 hides the badge.
 */
package com.kd128.driftbottle.activity;

import android.view.View;
import android.widget.TextView;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.ChatDatabase;

class UnreadCountTask extends BaseAsyncTask<Void, Void, Integer> {
	final ActivityDriftBottle activity;

	UnreadCountTask(ActivityDriftBottle activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return ChatDatabase.getTotalUnreadCount(activity);
	}

	@Override
	protected void onPostExecute(Integer count) {
		TextView actionView = (TextView) activity.findViewById(R.id.unread_count);
		actionView.setText(count+"");
		actionView.setVisibility((count>0)?View.VISIBLE:View.GONE);
		// Stores the count in the view's tag so other code can read the number without parsing the
		// text.
		actionView.setTag(count);
	}
}
