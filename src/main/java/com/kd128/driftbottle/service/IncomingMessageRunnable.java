/*
 * Delivers one received socket message on the service handler. A bottle_drift message is first
 * queued for sending back. Listeners are then offered the message in registration order until one
 * returns true. For any fun other than bottle_get, an unhandled message raises a notification, and
 * the message is saved by a MessageReadTask together with its handled flag.
 */
package com.kd128.driftbottle.service;

import org.json.JSONObject;

import com.kd128.task.BaseAsyncTask;

class IncomingMessageRunnable implements Runnable {
	private final JSONObject message;
	private final String fun;

	final MessageService service;

	IncomingMessageRunnable(MessageService service, JSONObject message, String fun) {
		this.service = service;
		this.message = message;
		this.fun = fun;
	}

	@Override
	public void run() {
		// handleBottleDrift ignores other funs, so only bottle_drift messages are affected by this
		// call.
		this.service.handleBottleDrift(this.message);

		boolean handled = false;

		for (int i = 0; i < MessageService.listeners.size(); i++) {
			if (((MessageListener) MessageService.listeners.get(i)).onMessage(this.message)) {
				handled = true;
				break;
			}
		}

		if (!"bottle_get".equals(this.fun)) {
			if (!handled) {
				this.service.showNotification(this.message);
			}

			new MessageReadTask(this, this.message, handled).executeOnExecutor(BaseAsyncTask.executor, new Void[0]);
		}

	}
}
