/*
 * Loads in the background the whole conversation between the chat's own user and friend, oldest
 * first by the it column, after running markMessagesRead for the friend. When done, it replaces
 * the activity's message list and refreshes the adapter.
 */
package com.kd128.driftbottle.activity;

import android.database.Cursor;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.database.ChatDatabase;

import java.util.ArrayList;
import java.util.List;

class MessageLoadTask extends BaseAsyncTask {
    final ActivityFriendChat chat;

    MessageLoadTask(ActivityFriendChat activity) {
        this.chat = activity;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return loadMessages((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onMessagesLoaded((List) result);
    }

    protected List loadMessages(Void... none) {
        ChatDatabase.markMessagesRead(chat, chat.friendId);
        List list = new ArrayList();
        // The ids are bound as strings; concatenation turns a null id into the text "null".
        Cursor cursor = ChatDatabase
                .getInstance(chat)
                .getReadableDatabase()
                .query("message",
                        null,
                        " (\"from\" = ? and \"to\" = ?) or (\"to\" = ? and \"from\" = ?) ",
                        new String[]{chat.myUserId + "",
                                chat.friendId + "", chat.myUserId + "",
                                chat.friendId + ""}, null, null,
                        "it asc");
        while (cursor.moveToNext()) {
            // A row that fails to convert is logged and skipped, so one bad row does not lose the
            // rest.
            try {
                list.add(ChatDatabase.messageFromCursor(cursor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return list;
    }

    protected void onMessagesLoaded(List messages) {
        // The list is replaced rather than merged, so the adapter shows exactly the loaded
        // conversation.
        chat.messages = messages;
        chat.chatAdapter.notifyDataSetChanged();
    }
}
