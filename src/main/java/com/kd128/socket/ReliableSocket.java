/*
 * Wraps a WebSocketClient so JSON messages get sequence numbers, wait in a queue while
 * disconnected, and stay in an unacked list until the peer acknowledges them. Sending goes through
 * enqueue and then transmit, and onOpen drains the queue. onMessage clears acked messages,
 * delivers inbound packets and answers their seq with an ack. onClose and onError fail everything
 * pending and schedule a reconnect with a growing delay. The queue lock guards both lists, and
 * client replacement also locks this, taken inside the queue lock when both are held.
 */
package com.kd128.socket;

import com.kd128.core.TaskScheduler;
import com.kd128.core.WebSocketClient;
import com.kd128.core.WebSocketListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReliableSocket implements WebSocketListener {
	private List queue = new ArrayList();
	private List unacked = new ArrayList();
	private long seq = 1l;
	URI uri;
	Map headers;
	private SocketListener listener;
	/**
	 * Reconnect delay in ms: reset to 3000 on open, grown by 1.3 after each scheduled reconnect,
	 * capped at 120000.
	 */
	long retryDelay = 3000l;

	WebSocketClient client;
	// set by close(): a reconnect scheduled before it opens no new connection
	volatile boolean closed;

	public ReliableSocket(URI uri, SocketListener listener, Map headers) {
		this.uri = uri;
		this.headers = headers;
		this.listener = listener;
		synchronized (this) {
			client = new WebSocketClient(uri, this, headers);
		}
	}

	public void close() {
		closed = true;
		if (client != null)
			client.close();
	}

	public void send(JSONObject message) throws JSONException {
		enqueue(message, true);
	}

	private void enqueue(JSONObject message, boolean ack) throws JSONException {
		synchronized (queue) {
			// Only tracked messages get a seq; standalone acks are enqueued with ack false, so
			// transmit never adds them to unacked.
			if (ack) {
				message.put("seq", seq++);
			}
			// state 1: connected, send right away
			if (client.getState() == 1) {
				transmit(message);
			} else {
				queue.add(message);
				synchronized (this) {
					// state 3: closed, open a new connection
					if (client.getState() == 3) {
						client = new WebSocketClient(uri, this, headers);
					}
				}
			}
		}
	}

	private void transmit(JSONObject dataJSON) {
		client.send(dataJSON.toString());
		if (dataJSON.has("seq"))
			unacked.add(dataJSON);
	}

	@Override
	public void onOpen(WebSocketClient client) {
		// Callbacks from a replaced client are ignored so they cannot drain or fail the current
		// state.
		if (this.client != client) {
			return;
		}
		retryDelay = 3000;
		synchronized (queue) {
			while (queue.size() > 0) {
				JSONObject m = (JSONObject) queue.remove(0);
				transmit(m);
			}
		}
	}

	@Override
	public void onMessage(WebSocketClient client, String recieved)
			throws JSONException {
		if (this.client != client) {
			return;
		}
		JSONObject pack;
		try {
			pack = new JSONObject(recieved);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		if (pack.has("ack")) {
			long seqack = pack.optLong("ack");
			synchronized (queue) {
				boolean acked = false;
				// Acks are cumulative: every unacked message with seq at or below the ack is
				// reported with status 0, and i-- keeps the index on the element that moved into
				// the removed slot.
				for (int i = 0; i < unacked.size(); i++) {
					JSONObject m = (JSONObject) unacked.get(i);
					long seq = m.optLong("seq");
					if (seq <= seqack) {
						unacked.remove(i--);
						listener.onMessageStatus(this, m, 0);
						acked = true;
					}
				}
				// An ack that matches no pending message is thrown as an error.
				if (!acked) {
					throw new RuntimeException("ACK_ERR");
				}
			}
		}
		if (pack.has("from") && pack.has("fun")) {
			listener.onMessage(this, pack);
		}

		if (pack.has("seq")) {
			long seq = pack.optLong("seq");
			synchronized (queue) {
				// A queued message carries the ack along; otherwise a separate ack-only message is
				// sent, re-entering the queue lock on the same thread.
				if (queue.size() > 0) {
					JSONObject m = (JSONObject) queue.get(0);
					m.put("ack", seq);
				} else {
					JSONObject m = new JSONObject();
					m.put("ack", seq);
					enqueue(m, false);
				}
			}
		}
	}

	@Override
	public void onBinaryMessage(WebSocketClient client, byte[] data) {
		if (this.client != client) {
			return;
		}
	}

	@Override
	public void onClose(WebSocketClient client, int status, String reason) {
		if (this.client != client) {
			return;
		}
		failAll();
	}

	@Override
	public void onError(WebSocketClient client, Exception e) {
		e.printStackTrace();
		if (this.client != client) {
			return;
		}
		failAll();
	}

	void failAll() {
		// Reports every unacked and every queued message with status -1 and empties both lists, so
		// each pending message fails once.
		synchronized (queue) {
			while (unacked.size() > 0) {
				JSONObject m = (JSONObject) unacked.remove(0);
				listener.onMessageStatus(this, m, -1);
			}

			while (queue.size() > 0) {
				JSONObject m = (JSONObject) queue.remove(0);
				listener.onMessageStatus(this, m, -1);
			}
		}
		// A reconnect is scheduled only when the client is closed; the delays used run 3000, 3900,
		// 5070, 6591 and so on until they stay at 120000.
		if (client.getState() == 3) {
			TaskScheduler.getInstance().schedule(new ReconnectTask(this), retryDelay);
			retryDelay = (int) (retryDelay * 1.3);
			if (retryDelay > 120000l) {
				retryDelay = 120000l;
			}
		}
	}
}
