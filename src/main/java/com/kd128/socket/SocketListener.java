/*
 * Gets inbound packets and per-message status: 0 once acknowledged, -1 on failure.
 */
package com.kd128.socket;

import org.json.JSONObject;

public interface SocketListener {
	void onMessage(ReliableSocket socket, JSONObject pack);

	void onMessageStatus(ReliableSocket socket, JSONObject dataJSON, int ok);
}
