/*
 * Loads the current user's bottles from the local bottle table on a background thread and converts
 * each row into a JSONObject with the keys BottleListAdapter reads. Rows come newest first by ct.
 * On the UI thread, onPostExecute swaps the new list into the activity and tells the adapter to
 * redraw.
 */
package com.kd128.driftbottle.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.database.ChatDatabase;
import com.kd128.driftbottle.database.Preferences;

class BottleListLoader extends BaseAsyncTask<Void, Void, List> {
	final ActivityBottleList list;
	private final int filter;

	BottleListLoader(ActivityBottleList list, int filter) {
		this.list = list;
		this.filter = filter;
	}

	@Override
	protected List doInBackground(Void... params) {
		List result = new ArrayList();
		SQLiteDatabase db = ChatDatabase.getInstance(this.list).getReadableDatabase();

		String myUserId = Preferences.getInstance().getUserId();
		Cursor c = null;
		
		if (this.filter == 1) {
			// Concatenating with "" turns a null user id into the text "null" rather than binding
			// null.
			c = db.rawQuery("select * from bottle where throwed_by = ? or picked_by = ? order by ct desc", new String[] { "" + myUserId, "" + myUserId });
		} else if (this.filter == 2) {
			c = db.rawQuery("select * from bottle where throwed_by = ? order by ct desc", new String[] { "" + myUserId });
		} else if (this.filter == 3) {
			c = db.rawQuery("select * from bottle where picked_by = ? order by ct desc", new String[] { "" + myUserId });
		}

		// A row that fails to convert is printed and left out, so the result can be shorter than
		// the cursor.
		while (c.moveToNext()) {
			JSONObject bottle = new JSONObject();
			try {
				String _id = c.getString(c.getColumnIndex("_id"));
				long ct = c.getLong(c.getColumnIndex("ct"));
				String throwedBy = c.getString(c.getColumnIndex("throwed_by"));
				String pickedBy = c.getString(c.getColumnIndex("picked_by"));
				String avatar = c.getString(c.getColumnIndex("avatar"));
				String countryCode = c.getString(c.getColumnIndex("country_code"));
				String address = c.getString(c.getColumnIndex("address"));
				String msgType = c.getString(c.getColumnIndex("msg_t"));
				String msgContent = c.getString(c.getColumnIndex("msg_c"));
				long unreadCount = c.getLong(c.getColumnIndex("unread_count"));
				int sended = c.getInt(c.getColumnIndex("sended"));

				bottle.put("_id", _id);
				bottle.put("ct", ct);
				bottle.put("throwed_by", throwedBy);
				bottle.put("picked_by", pickedBy);
				bottle.put("avatar", avatar);
				bottle.put("country_code", countryCode);
				bottle.put("address", address);
				bottle.put("msg_t", msgType);
				bottle.put("msg_c", msgContent);
				bottle.put("sended", sended);
				bottle.put("unread_count", unreadCount);

				result.add(bottle);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The cursor is closed once the whole loop has finished.
		c.close();

		return result;
	}

	@Override
	protected void onPostExecute(List bottles) {
		// The list is replaced, not merged, so the adapter shows exactly this query's rows.
		list.bottles = bottles;
		list.adapter.notifyDataSetChanged();
	}
}
