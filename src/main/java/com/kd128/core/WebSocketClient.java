package com.kd128.core;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.json.JSONException;

/**
 * A WebSocket connection that connects on construction and reports to its listener;
 * Java-WebSocket speaks the protocol.
 */
public class WebSocketClient {
	private final WebSocketListener listener;
	private final Connection connection;
	/**
	 * Both flags are written on the library's thread and read on the owner's thread. Volatile
	 * makes each write visible there.
	 */
	private volatile boolean closed, closedByOwner;

	@SuppressWarnings("unchecked")
	public WebSocketClient(URI uri, WebSocketListener listener, Map headers) {
		this.listener = listener;
		// The header map is raw, so the subprotocol value may be of any type. It is turned into
		// text below.
		Object protocol = headers == null ? null : headers.get("Sec-WebSocket-Protocol");
		// the requested subprotocol, or none when the server does not name one
		Draft_6455 draft = protocol == null ? new Draft_6455() : new Draft_6455(
				Collections.<IExtension>emptyList(),
				Arrays.<IProtocol>asList(new Protocol(protocol.toString()), new Protocol("")));
		// connect() starts the library's own thread, so callbacks can arrive before the
		// constructor returns.
		connection = new Connection(uri, draft, headers);
		connection.connect();
	}

	/** 0 connecting, 1 open, 2 closing, 3 closed. */
	public int getState() {
		// Once onClose has run, 3 is reported whatever the library's ready state says.
		if (closed)
			return 3;
		switch (connection.getReadyState()) {
		case OPEN:
			return 1;
		case CLOSING:
			return 2;
		case CLOSED:
			return 3;
		default:
			return 0;
		}
	}

	public void send(String text) {
		connection.send(text);
	}

	/** The owner's own close is not reported back, so the owner does not reconnect. */
	public void close() {
		// This is set before closing, so the close and error callbacks that follow see it and stay
		// silent.
		closedByOwner = true;
		connection.close();
	}

	private class Connection extends org.java_websocket.client.WebSocketClient {
		@SuppressWarnings("unchecked")
		Connection(URI uri, Draft_6455 draft, Map headers) {
			super(uri, draft, headers);
		}

		@Override
		public void run() {
			// the owner stores this client under its own lock: wait for that before calling back
			synchronized (listener) {
			}
			super.run();
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			listener.onOpen(WebSocketClient.this);
		}

		@Override
		public void onMessage(String message) {
			try {
				listener.onMessage(WebSocketClient.this, message);
			} catch (JSONException e) {
				// The listener's JSON failure leaves this callback as an unchecked exception.
				throw new RuntimeException(e);
			}
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			// Only the bytes from the buffer's position to its limit are copied.
			byte[] data = new byte[bytes.remaining()];
			bytes.get(data);
			listener.onBinaryMessage(WebSocketClient.this, data);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			closed = true;
			if (!closedByOwner)
				listener.onClose(WebSocketClient.this, code, reason);
		}

		@Override
		public void onError(Exception e) {
			if (!closedByOwner)
				listener.onError(WebSocketClient.this, e);
		}
	}
}
