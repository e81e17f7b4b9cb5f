/*
 * Timer task that sends message code 1 to the view's handler, so the pending stroke is committed
 * off the timer thread.
 */
package com.kd128.driftbottle.widget;

import android.os.Message;

import java.util.TimerTask;

class CommitTask extends TimerTask {
	final FingerTextView textView;

	CommitTask(FingerTextView textView) {
		this.textView = textView;
	}

	@Override
	public void run() {
		Message message = new Message();
		message.what = 1;
		textView.handler.sendMessage(message);
	}
}
