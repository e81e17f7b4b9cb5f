/*
 * Sends one chat message in the background. For jsonpicture, image and voice messages, the content
 * is a file id: the file that ApiClient.getFileInAppDir gives for it is first uploaded through the
 * base/savefile API. The send stops with false if that call fails or throws. Otherwise the message
 * is handed to MessageService and true is returned. On false, onSendResult reports a -1
 * acknowledgement for the message to the chat.
 */
package com.kd128.driftbottle.activity;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.service.MessageService;
import com.kd128.driftbottle.net.ApiClient;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class MessageSendTask extends BaseAsyncTask {
    final ActivityFriendChat chat;

    MessageSendTask(ActivityFriendChat activity, String type, Object content,
                    JSONObject message) {
        chat = activity;
        this.type = type;
        this.content = content;
        this.message = message;
    }

    private final String type;
    private final Object content;
    private final JSONObject message;

    @Override
    protected Object doInBackground(Object... params) throws JSONException {
        return sendMessage((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onSendResult((Boolean) result);
    }

    protected Boolean sendMessage(Void... none) throws JSONException {
        // Any other type, such as txt or location, skips the upload and goes straight to the
        // service.
        if ("jsonpicture".equals(type) || "image".equals(type)
                || "voice".equals(type)) {
            try {
                // A null content throws inside this try block and so gives false.
                File file = ApiClient.getFileInAppDir(content
                        .toString());
                JSONObject data = new JSONObject();
                data.put("file", file.getAbsolutePath());
                JSONObject query = new JSONObject();
                query.put("file_id", content.toString());
                JSONObject result = ApiClient.callApi(
                        "base", "savefile", query, data,
                        null);
                // A response that is not ok means the message itself is never passed to the
                // service.
                if (!ApiClient.isResponseOk(result))
                    return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        MessageService.getInstance().send(message);
        return true;
    }

    protected void onSendResult(Boolean success) {
        if (!success) {
            // mark this message to sending failed
            chat.onAck(message, -1, "");
        }
    }
}
