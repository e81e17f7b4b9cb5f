package com.kd128.driftbottle.activity;

import android.os.Message;

import java.util.TimerTask;

/**
 * Fires when the recording time is up and asks the capture handler to stop it; it posts what = 2.
 */
class RecordTimeoutTask extends TimerTask {
	final ActivityAudioCapture capture;

	RecordTimeoutTask(ActivityAudioCapture capture) {
		this.capture = capture;
	}

	public void run() {
		// The message is sent to the handler, so the work runs on the handler's thread and not on
		// the timer thread.
		Message message = new Message();
		// The value 2 must match the code the capture's handler treats as the time-out.
		message.what = 2;
		this.capture.handler.sendMessage(message);
	}
}
