/*
 * Reads the non-deleted rows of the local friend table on a background thread, most recently
 * updated first. It turns each row into a JSONObject with the same keys the friend adapter reads.
 * On completion it replaces the activity's friendList and refreshes the adapter, but only while
 * showingFriends is false; otherwise the loaded list is dropped.
 */
package com.kd128.driftbottle.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.database.ChatDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class FriendListLoadTask extends BaseAsyncTask<Void, Void, List> {
	final ActivityFriendList friendList;

	FriendListLoadTask(ActivityFriendList friendList) {
		this.friendList = friendList;
	}

	@Override
	protected List doInBackground(Void... params) {
		List list = new ArrayList();
		SQLiteDatabase db = ChatDatabase.getInstance(friendList).getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from friend " + " where isDelete = 0 order by lut desc", new String[] {});

		while (cursor.moveToNext()) {
			JSONObject friend = new JSONObject();
			try {
				String userId = cursor.getString(cursor.getColumnIndex("_id"));
				long ct = cursor.getLong(cursor.getColumnIndex("ct"));
				// The database column ut is stored under the JSON key ut, while the adapter's
				// shown time comes from ct.
				long lut = cursor.getLong(cursor.getColumnIndex("ut"));
				String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String country = cursor.getString(cursor.getColumnIndex("country_code"));
				String address = cursor.getString(cursor.getColumnIndex("address"));
				int mark = cursor.getInt(cursor.getColumnIndex("mark"));

				friend.put("_id", userId);
				friend.put("ct", ct);
				friend.put("ut", lut);
				friend.put("avatar", avatar);
				friend.put("name", name);
				friend.put("country_code", country);
				friend.put("address", address);
				friend.put("mark", mark);
				list.add(friend);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return list;
	}

	@Override
	protected void onPostExecute(List friends) {
		// The flag is checked on the UI thread at completion, so a view switch during the query
		// discards the result.
		if (!this.friendList.showingFriends) {
			this.friendList.friendList = friends;
			this.friendList.friendAdapter.notifyDataSetChanged();
		}
	}
}
