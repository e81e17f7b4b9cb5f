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
    final ActivityFriendList list;

    SessionListLoadTask(ActivityFriendList activity) {
        this.list = activity;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return loadSessions(list);
    }

    @Override
    protected void onPostExecute(Object result) {
        onSessionsLoaded((List) result);
    }

    static List loadSessions(Context context) {
        List sessions = new ArrayList();
        Cursor shop = ChatDatabase
                .getInstance(context)
                .getReadableDatabase()
                .rawQuery(
                        "select * from session  where isDelete = 0 order by unread_count desc,lut desc",
                        new String[]{});
        while (shop.moveToNext()) {
            JSONObject session = new JSONObject();
            try {
                String _id = shop.getString(shop
                        .getColumnIndex("_id"));
                long ct = shop.getLong(shop.getColumnIndex("ct"));
                long ut = shop.getLong(shop.getColumnIndex("ut"));
                String avatar = shop.getString(shop
                        .getColumnIndex("avatar"));
                String name = shop.getString(shop
                        .getColumnIndex("name"));
                String code = shop.getString(shop
                        .getColumnIndex("country_code"));
                String address = shop.getString(shop
                        .getColumnIndex("address"));
                int count = shop.getInt(shop
                        .getColumnIndex("unread_count"));
                int mark = shop.getInt(shop.getColumnIndex("mark"));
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
        shop.close();
        return sessions;
    }

    protected void onSessionsLoaded(List result) {
        if (list.showingFriends) {
            list.friendList = result;
            list.friendAdapter.notifyDataSetChanged();
        }
    }
}
