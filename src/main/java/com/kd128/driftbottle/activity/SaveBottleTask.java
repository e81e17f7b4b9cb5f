/*
 * Saves a picked bottle locally and records the bottle's sender as a chat session, then sends two
 * prepared messages, all on a background thread. The session row is keyed by the given id and
 * stores that person's avatar, name, country code, address and versionCode, with lut set to now.
 * The two messages are sent in order: the first, then the second.
 */
package com.kd128.driftbottle.activity;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.database.ChatDatabase;
import com.kd128.driftbottle.service.MessageService;

import org.json.JSONException;
import org.json.JSONObject;

class SaveBottleTask extends BaseAsyncTask<Void, Void, Void> {
	private final JSONObject bottle;
	private final String id;
	private final String avatar;
	private final String name;
	private final String countryCode;
	private final String address;
	private final JSONObject firstMessage;
	private final JSONObject secondMessage;
	private final long versionCode;
	final ShowBottleActivity activity;

	SaveBottleTask(ShowBottleActivity activity, JSONObject bottle, String id, String avatar, String name, String countryCode, String address, long versionCode, JSONObject firstMessage, JSONObject secondMessage) {
		this.activity = activity;
		this.bottle = bottle;
		this.id = id;
		this.avatar = avatar;
		this.name = name;
		this.countryCode = countryCode;
		this.address = address;
		this.versionCode = versionCode;
		this.firstMessage = firstMessage;
		this.secondMessage = secondMessage;
	}

	@Override
	protected Void doInBackground(Void... params) throws JSONException {
		ChatDatabase.saveBottle(this.activity, this.bottle);

		try {
			// An existing session is reused, so any fields this task does not set keep their
			// stored values; a new object is used only when none exists.
			JSONObject session = ChatDatabase.getSession(this.activity, this.id);
			if (session == null)
				session = new JSONObject();
			session.put("_id", this.id);
			session.put("avatar", this.avatar);
			session.put("name", this.name);
			session.put("country_code", this.countryCode);
			session.put("address", this.address);
			session.put("versionCode", this.versionCode);
			// lut is stamped with the current time in milliseconds on every save.
			session.put("lut", System.currentTimeMillis());
			ChatDatabase.saveSession(this.activity, session);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached even if building the session threw a JSONException, since that exception is only
		// printed.
		MessageService.getInstance().send(this.firstMessage);

		MessageService.getInstance().send(this.secondMessage);

		return null;
	}
}
