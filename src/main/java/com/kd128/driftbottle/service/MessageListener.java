package com.kd128.driftbottle.service;

import org.json.JSONObject;

/**
 * Returning true from either method stops delivery to the remaining listeners.
 */
public abstract interface MessageListener {
	public abstract boolean onMessage(JSONObject message);

	public abstract boolean onAck(JSONObject message, int result, String address);
}
