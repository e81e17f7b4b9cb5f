package com.kd128.driftbottle.service;

import org.json.JSONObject;

/**
 * Gives the send status to listeners in order until one returns true. The error argument is
 * always null here.
 */
class SendResultRunnable implements Runnable {
	private final JSONObject message;
	private final int result;

	final MessageService service;

	SendResultRunnable(MessageService service, JSONObject message, int result) {
		this.service = service;
		this.message = message;
		this.result = result;
	}

	@Override
	public void run() {
		for (int i = 0; i < MessageService.listeners.size(); i++)
			if (((MessageListener) MessageService.listeners.get(i)).onAck(this.message, this.result, null))
				break;
	}
}
