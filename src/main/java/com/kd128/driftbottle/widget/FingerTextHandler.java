/*
 * Runs timer-posted work on the handler's thread. Code 1 clears the pending commit task and
 * commits the stroke, code 2 toggles the cursor and repaints, and other codes do nothing.
 */
package com.kd128.driftbottle.widget;

import android.os.Handler;
import android.os.Message;

class FingerTextHandler extends Handler {
	final FingerTextView textView;

	FingerTextHandler(FingerTextView textView) {
		this.textView = textView;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 1:
			textView.commitTask = null;
			textView.commitStroke();
			break;
		case 2:
			textView.cursorVisible = !textView.cursorVisible;
			textView.invalidate();
			break;
		}
		super.handleMessage(message);
	}
}
