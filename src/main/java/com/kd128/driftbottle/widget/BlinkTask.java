/*
 * Timer task that sends message code 2 to the view's handler, which toggles the cursor on the
 * handler's thread.
 */
package com.kd128.driftbottle.widget;

import android.os.Message;

import java.util.TimerTask;

class BlinkTask extends TimerTask {
	final FingerTextView textView;

	BlinkTask(FingerTextView textView) {
		this.textView = textView;
	}

	@Override
	public void run() {
		Message message = new Message();
		message.what = 2;
		textView.handler.sendMessage(message);
	}
}
