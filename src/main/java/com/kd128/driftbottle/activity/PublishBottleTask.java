package com.kd128.driftbottle.activity;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.database.ChatDatabase;
import com.kd128.driftbottle.service.MessageService;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.net.JsonFileWriter;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async task to save current bottle and send message to others.
 */
class PublishBottleTask extends BaseAsyncTask {
    /**
     * Reference to Make Bottle activity
     */
    final MakeBottleActivity activity;

    private final String kind;

    private final String fileId;

    private final JSONObject pictureJson;

    private final JSONObject bottleJson;

    private final JSONObject messageJson;

    PublishBottleTask(MakeBottleActivity activity, String kind, String fileId, JSONObject pictureJson, JSONObject bottleJson, JSONObject messageJson) {
        this.activity = activity;

        this.kind = kind;
        this.fileId = fileId;
        this.pictureJson = pictureJson;
        this.bottleJson = bottleJson;
        this.messageJson = messageJson;
    }

    @Override
    protected Object doInBackground(Object[] params) throws JSONException {
        return publishBottle((Void[])params);
    }

    /**
     * Returns false when the picture cannot be written or uploaded. Local save and message sending
     * happen in every other case.
     */
    protected Boolean publishBottle(Void... params) throws JSONException {
        //upload the picture if the kind of bottle is picture
        if (kind.equals("jsonpicture")) {
            try {
                //write JSONObject to file for uploading
                File file = ApiClient.getFileInAppDir(fileId);
                // The picture JSON is written to the file that belongs to fileId, and that file is
                // then uploaded under the same id.
                JsonFileWriter.writeJsonToZip(pictureJson, file);

                JSONObject fileJson = new JSONObject();
                fileJson.put("file", file.getAbsolutePath());
                JSONObject postJson = new JSONObject();
                postJson.put("file_id", fileId);

                //send the picture to server
                JSONObject result = ApiClient.callApi("base", "savefile", postJson, fileJson, null);
                if (!ApiClient.isResponseOk(result))
                    return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        //save the bottle detail to local database
        ChatDatabase.saveBottle(activity, bottleJson);

        //send the message through the message service
        MessageService.getInstance().send(messageJson);

        return true;
    }
}
