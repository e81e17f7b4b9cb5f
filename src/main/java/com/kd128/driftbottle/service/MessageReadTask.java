/*
 * Runs on BaseAsyncTask.executor to store one received message after IncomingMessageRunnable has
 * offered it to listeners. An unhandled message with fun msg also reports its sender to the
 * application's onUnreadMessage and raises that sender's session unread count. A message without a
 * fun field makes getString throw before anything is saved, so it is dropped with only a printed
 * stack trace.
 */
package com.kd128.driftbottle.service;

import com.kd128.driftbottle.DriftBottleApplication;

import org.json.JSONException;
import org.json.JSONObject;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.database.ChatDatabase;

/**
 * Saves an incoming message with readed 1 when a listener handled it, or 0 otherwise.
 */
class MessageReadTask extends BaseAsyncTask {
	private final JSONObject message;
	private final boolean delivered;

	final IncomingMessageRunnable parent;

	MessageReadTask(IncomingMessageRunnable parent, JSONObject message, boolean delivered) {
		this.parent = parent;
		this.message = message;
		this.delivered = delivered;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return markRead((Void[]) params);
	}

	protected Void markRead(Void... params) {
		try {
			String fun = message.getString("fun");
			message.remove("readed");
			message.put("readed", this.delivered ? 1 : 0);
			ChatDatabase.saveMessage(this.parent.service.getApplicationContext(), this.message);
			// The message is already saved at this point, so a missing from field still leaves the
			// stored row but skips both unread updates.
			if (!this.delivered && "msg".equals(fun)) {
				String from = message.getString("from");
				DriftBottleApplication.getInstance().onUnreadMessage(from);
				ChatDatabase.updateSessionUnread(this.parent.service.getApplicationContext(), message.optString("from"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
