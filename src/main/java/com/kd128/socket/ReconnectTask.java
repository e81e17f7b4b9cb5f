/*
 * Delayed reconnect from failAll, run under the owner's lock that enqueue also takes; it opens a
 * client only if the socket is open and the client still has state 3.
 */
package com.kd128.socket;

import com.kd128.core.Logger;
import com.kd128.core.WebSocketClient;

class ReconnectTask implements Runnable {
	final ReliableSocket owner;

	ReconnectTask(ReliableSocket owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		synchronized (owner) {
			if (!owner.closed && owner.client.getState() == 3) {
				Logger.log("Messager", "new WebSocketClient:" + owner.retryDelay);
				owner.client = new WebSocketClient(owner.uri, owner,
						owner.headers);
			}
		}
	}
}
