/*
 * Drives a recording countdown: each run recomputes elapsed time from the start time and, while
 * recording is within the limit, sends the remaining time as mm:ss text to the handler and
 * reschedules itself after 500 ms.
 */
package com.kd128.driftbottle.activity;

import android.os.Message;

import java.text.SimpleDateFormat;
import java.util.Date;

class RecordCountdownRunnable implements Runnable {
    final ActivityAudioCapture capture;

    RecordCountdownRunnable(ActivityAudioCapture capture) {
        this.capture = capture;
    }

    @Override
    public void run() {
        capture.elapsedTime = System.currentTimeMillis() - capture.startTime;
        // Once recording stops or elapsed passes recordLimit, nothing is rescheduled and the
        // countdown ends.
        if (!capture.notRecording && capture.elapsedTime <= capture.recordLimit) {
            SimpleDateFormat format = new SimpleDateFormat("mm:ss");
            // remaining time out of 20 seconds
            String time = format.format(new Date(20000L - capture.elapsedTime));
            Message msg = new Message();
            msg.what = 5;
            msg.obj = time;
            capture.handler.sendMessage(msg);
            // countdownUpdater is the activity's instance of this runnable, so the countdown goes on.
            capture.handler.postDelayed(capture.countdownUpdater, 500L);
        }
    }
}
