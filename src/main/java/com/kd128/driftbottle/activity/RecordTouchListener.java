/*
 * Drives press-and-hold recording on the record button. Pressing it stops and releases any playing
 * audio, starts recording and begins the on-screen countdown from "00:19". Releasing or cancelling
 * it shows the elapsed seconds, stops recording and restores the button texts.
 */
package com.kd128.driftbottle.activity;

import android.view.MotionEvent;
import android.view.View;

import com.kd128.driftbottle.R;

class RecordTouchListener implements View.OnTouchListener {
	final ActivityAudioCapture capture;

	RecordTouchListener(ActivityAudioCapture capture) {
		this.capture = capture;
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a player that is actually playing is released here, so the recorder is not
			// fighting playback for the audio.
			if ((this.capture.player != null) && (this.capture.player.isPlaying())) {
				this.capture.player.pause();
				this.capture.playing = false;
				this.capture.player.release();
				this.capture.player = null;
				this.capture.playButton.setBackgroundResource(R.drawable.ic_audio_play);
			}
			this.capture.startRecording();
			this.capture.startTime = System.currentTimeMillis();
			this.capture.timeText.setText("00:19");
			// Starts the countdown updates 10 ms after recording begins.
			this.capture.handler.postDelayed(this.capture.countdownUpdater, 10L);
			this.capture.notRecording = false;
			this.capture.recordButton.setText(this.capture.getResources().getString(R.string.release_record));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// For example, an elapsedTime of 7400 ms gives 7 and shows "00:07", and 12000 ms gives
			// "00:12"; the division truncates.
			int seconds = (int) (this.capture.elapsedTime / 1000L);
			if (seconds < 10) {
				this.capture.timeText.setText("00:0" + seconds);
			} else {
				this.capture.timeText.setText("00:" + seconds);
			}
			this.capture.stopRecording();
			this.capture.notRecording = true;
			this.capture.playButton.setBackgroundResource(R.drawable.ic_audio_play);
			this.capture.recordButton.setText(this.capture.getResources().getString(R.string.hold_record));
		}

		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}
}
