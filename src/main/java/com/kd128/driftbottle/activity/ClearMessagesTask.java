/*
 * Runs in the background and deletes from the chat database every message between the chat's own
 * user and friend, in either direction, whose it column is earlier than the given time.
 */
package com.kd128.driftbottle.activity;

import android.database.sqlite.SQLiteDatabase;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.database.ChatDatabase;

class ClearMessagesTask extends BaseAsyncTask {
    final ActivityFriendChat chat;

    ClearMessagesTask(ActivityFriendChat activity, long beforeTime) {
        this.chat = activity;
        this.beforeTime = beforeTime;
    }

    private final long beforeTime;

    @Override
    protected Object doInBackground(Object... params) {
        return clearMessages((Void[]) params);
    }

    protected Void clearMessages(Void... none) {
        SQLiteDatabase database = ChatDatabase.getInstance(chat)
                .getWritableDatabase();
        // The ids and the time are passed as bound arguments. Because the comparison is a strict
        // <, a message stamped exactly at beforeTime is kept.
        database.execSQL(
                "delete from message where ((\"from\" = ? and \"to\" = ?) or (\"to\" = ? and \"from\" = ?)) and it < ?",
                new Object[]{chat.myUserId, chat.friendId,
                        chat.myUserId, chat.friendId, beforeTime});
        return null;
    }
}
