/*
 * Sends one prepared location message through MessageService.send from the task's background
 * method. send stamps the sender, stores the message and writes it to the socket, or does nothing
 * when no socket is open.
 */
package com.kd128.driftbottle.service;

import org.json.JSONException;
import org.json.JSONObject;

import com.kd128.task.BaseAsyncTask;

class LocationUploadTask extends BaseAsyncTask {
	final MessageService service;
	private final JSONObject message;

	LocationUploadTask(MessageService service, JSONObject message) {
		this.service = service;
		this.message = message;
	}

	protected Void upload(Void... params) throws JSONException{
		service.send(message);
		return null;
	}

	@Override
	protected Object doInBackground(Object... params) throws JSONException{
		return upload((Void[]) params);
	}
}
