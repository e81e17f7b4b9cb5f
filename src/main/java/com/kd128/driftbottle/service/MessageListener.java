/*
 * Callback for received messages and send results; returning true keeps later listeners from
 * seeing it.
 */
package com.kd128.driftbottle.service;

import org.json.JSONObject;

public interface MessageListener {
	boolean onMessage(JSONObject message);

	boolean onAck(JSONObject message, int result, String error);
}
