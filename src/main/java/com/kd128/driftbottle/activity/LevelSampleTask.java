package com.kd128.driftbottle.activity;

import android.os.Message;

import java.util.TimerTask;

/**
 * Timer tick that asks the capture handler to refresh; it posts what = 2.
 */
class LevelSampleTask extends TimerTask {
	final ActivityAudioCapture capture;

	LevelSampleTask(ActivityAudioCapture activityAudioCapture) {
		this.capture = activityAudioCapture;
	}

	public void run() {
		// The message is sent to the handler, so the work runs on the handler's thread and not on
		// the timer thread.
		Message message = new Message();
		message.what = 2;
		this.capture.handler.sendMessage(message);
	}
}
