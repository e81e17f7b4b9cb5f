/*
 * Reads every session row not marked deleted, ordered by unread count first and then by newest
 * lut, and turns each row into a JSON object with the same fields. When loading finishes and the
 * friend list screen is still showing friends, the list becomes that screen's friendList and its
 * adapter is refreshed. loadSessions is static and takes any Context, so it can be called without
 * a task instance.
 */
package com.kd128.driftbottle.activity;

import android.content.Context;
import android.database.Cursor;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.database.ChatDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SessionListLoadTask extends BaseAsyncTask {
    final ActivityFriendList activity;

    SessionListLoadTask(ActivityFriendList activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return loadSessions(activity);
    }

    @Override
    protected void onPostExecute(Object result) {
        onSessionsLoaded((List) result);
    }

    static List loadSessions(Context context) {
        List sessions = new ArrayList();
        // The ordering puts, for example, a session with 2 unread messages ahead of one with none,
        // even when the second was updated more recently.
        Cursor cursor = ChatDatabase
                .getInstance(context)
                .getReadableDatabase()
                .rawQuery(
                        "select * from session  where isDelete = 0 order by unread_count desc,lut desc",
                        new String[]{});
        while (cursor.moveToNext()) {
            JSONObject session = new JSONObject();
            try {
                // getColumnIndex returns -1 for a column that does not exist, so the session table
                // must have all nine columns read here.
                String _id = cursor.getString(cursor
                        .getColumnIndex("_id"));
                long ct = cursor.getLong(cursor.getColumnIndex("ct"));
                long ut = cursor.getLong(cursor.getColumnIndex("ut"));
                String avatar = cursor.getString(cursor
                        .getColumnIndex("avatar"));
                String name = cursor.getString(cursor
                        .getColumnIndex("name"));
                String code = cursor.getString(cursor
                        .getColumnIndex("country_code"));
                String address = cursor.getString(cursor
                        .getColumnIndex("address"));
                int count = cursor.getInt(cursor
                        .getColumnIndex("unread_count"));
                int mark = cursor.getInt(cursor.getColumnIndex("mark"));
                // Putting a null value removes that key, so a null avatar or name later reads
                // through optString as an empty string.
                session.put("_id", _id);
                session.put("ct", ct);
                session.put("ut", ut);
                session.put("avatar", avatar);
                session.put("name", name);
                session.put("country_code", code);
                session.put("address", address);
                session.put("unread_count", count);
                session.put("mark", mark);
                sessions.add(session);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return sessions;
    }

    protected void onSessionsLoaded(List result) {
        // If the screen stopped showing friends while this was loading, the result is dropped.
        if (activity.showingFriends) {
            activity.friendList = result;
            activity.friendAdapter.notifyDataSetChanged();
        }
    }
}
