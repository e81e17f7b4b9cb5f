/*
 * The events a WebSocketClient passes on: open, text, binary, close and error. The client rethrows
 * a JSONException from onMessage as unchecked.
 */
package com.kd128.core;

import org.json.JSONException;

public interface WebSocketListener {
	void onOpen(WebSocketClient client);

	void onMessage(WebSocketClient client, String text) throws JSONException;

	void onBinaryMessage(WebSocketClient client, byte[] data);

	void onClose(WebSocketClient client, int status, String reason);

	void onError(WebSocketClient client, Exception e);
}
