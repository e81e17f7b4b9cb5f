/*
 * Polls the capture activity's audio playback and sends the time left, as an mm:ss string, to the
 * activity's handler as message 5. Each run reschedules itself through the activity's
 * progressUpdater while playback continues, and it counts runs in the shared playProgress field.
 */
package com.kd128.driftbottle.activity;

import android.os.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class AudioProgressUpdater implements Runnable {
		final ActivityAudioCapture activity;

		AudioProgressUpdater(ActivityAudioCapture activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Returning here also ends the rescheduling chain, so nothing more is posted once
			// playback stops or the playing flag is cleared.
			if (this.activity.player == null || !this.activity.player.isPlaying() || !this.activity.playing) {
				return;
			}

			// Runs every 50 ms; the remaining time is posted on every 20th run.
			if (this.activity.playProgress > 19) {
				this.activity.playProgress = 0;

				SimpleDateFormat format = new SimpleDateFormat("mm:ss");
				// UTC stops the device time zone from shifting the remaining milliseconds; for
				// example, 65000 ms left formats as 01:05.
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				String progress = format.format(new Date(this.activity.player.getDuration() - this.activity.player.getCurrentPosition()));

				Message msg = new Message();
				msg.what = 5;
				msg.obj = "" + progress;
				this.activity.handler.sendMessage(msg);
			}

			this.activity.handler.postDelayed(this.activity.progressUpdater, 50L);
			this.activity.playProgress += 1;
		}
	}
