package com.kd128.driftbottle.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

/**
 * Shows recorder errors as toasts and maps sound samples (what = 9) to the indicator level.
 */
class RecorderHandler extends Handler {
	final ActivityAudioCapture capture;

	RecorderHandler(ActivityAudioCapture activityAudioCapture) {
		this.capture = activityAudioCapture;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			Toast.makeText(this.capture, "MSG_ERROR_GET_MIN_BUFFERSIZE", 1).show();
			break;
		case 3:
			Toast.makeText(this.capture, "MSG_ERROR_CREATE_FILE", 1).show();
			break;
		case 4:
			Toast.makeText(this.capture, "MSG_ERROR_REC_START", 1).show();
			break;
		case 5:
			Toast.makeText(this.capture, "MSG_ERROR_AUDIO_RECORD", 1).show();
			break;
		case 6:
			Toast.makeText(this.capture, "MSG_ERROR_AUDIO_ENCODE", 1).show();
			break;
		case 7:
			Toast.makeText(this.capture, "MSG_ERROR_WRITE_FILE", 1).show();
			break;
		case 8:
			Toast.makeText(this.capture, "MSG_ERROR_CLOSE_FILE", 1).show();
			break;
		case 9:
			// minValue holds the largest sample below 1,000,000 and maxValue the smallest, so the
			// names are the reverse of their contents.
			double value = ((Double) msg.obj).doubleValue();
			if ((this.capture.minValue < value) && (value < 1000000)) {
				this.capture.minValue = value;
			}
			if (this.capture.maxValue > value) {
				this.capture.maxValue = value;
			}

			// With a zero range the division below would be by zero, so the level is set to 0
			// instead.
			if (this.capture.minValue == this.capture.maxValue) {
				this.capture.recordIndicator.setImageLevel(0);
				break;
			}
			Log.d("FFFFF", this.capture.minValue + ":" + value + ":" + this.capture.maxValue);
			// Scale the sample into the indicator's 0..11 level range
			int level = (int) ((value - this.capture.maxValue) / (this.capture.minValue - this.capture.maxValue) * 11.0D);
			this.capture.recordIndicator.setImageLevel(level);
			break;
		}
	}
}
