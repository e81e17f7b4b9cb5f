/*
 * Receives messages posted by Mp3Recorder on this handler's thread. Each error code becomes a long
 * toast showing the code's name. Level messages carry a Double in msg.obj, and that sample updates
 * the activity's running sample range before it drives the record indicator's image level.
 */
package com.kd128.driftbottle.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.uraroji.garage.android.recorder.Mp3Recorder;

/**
 * Shows recorder errors as toasts and maps sound levels (MSG_LEVEL) to the indicator level.
 */
class RecorderHandler extends Handler {
	final ActivityAudioCapture capture;

	RecorderHandler(ActivityAudioCapture capture) {
		this.capture = capture;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case Mp3Recorder.MSG_ERROR_GET_MIN_BUFFERSIZE:
			Toast.makeText(this.capture, "MSG_ERROR_GET_MIN_BUFFERSIZE", Toast.LENGTH_LONG).show();
			break;
		case Mp3Recorder.MSG_ERROR_CREATE_FILE:
			Toast.makeText(this.capture, "MSG_ERROR_CREATE_FILE", Toast.LENGTH_LONG).show();
			break;
		case Mp3Recorder.MSG_ERROR_REC_START:
			Toast.makeText(this.capture, "MSG_ERROR_REC_START", Toast.LENGTH_LONG).show();
			break;
		case Mp3Recorder.MSG_ERROR_AUDIO_RECORD:
			Toast.makeText(this.capture, "MSG_ERROR_AUDIO_RECORD", Toast.LENGTH_LONG).show();
			break;
		case Mp3Recorder.MSG_ERROR_AUDIO_ENCODE:
			Toast.makeText(this.capture, "MSG_ERROR_AUDIO_ENCODE", Toast.LENGTH_LONG).show();
			break;
		case Mp3Recorder.MSG_ERROR_WRITE_FILE:
			Toast.makeText(this.capture, "MSG_ERROR_WRITE_FILE", Toast.LENGTH_LONG).show();
			break;
		case Mp3Recorder.MSG_ERROR_CLOSE_FILE:
			Toast.makeText(this.capture, "MSG_ERROR_CLOSE_FILE", Toast.LENGTH_LONG).show();
			break;
		case Mp3Recorder.MSG_LEVEL:
			// maxSample keeps the largest sample below 1,000,000 and minSample the smallest.
			double value = (Double) msg.obj;
			if ((this.capture.maxSample < value) && (value < 1000000)) {
				this.capture.maxSample = value;
			}
			if (this.capture.minSample > value) {
				this.capture.minSample = value;
			}

			// Until two different samples have been seen the range is zero, so level 0 is shown
			// and no division by zero happens.
			if (this.capture.maxSample == this.capture.minSample) {
				this.capture.recordIndicator.setImageLevel(0);
				break;
			}
			Log.d("FFFFF", this.capture.maxSample + ":" + value + ":" + this.capture.minSample);
			// Scale the sample into the indicator's 0..11 level range
			int level = (int) ((value - this.capture.minSample) / (this.capture.maxSample - this.capture.minSample) * 11.0D);
			this.capture.recordIndicator.setImageLevel(level);
			break;
		}
	}
}
