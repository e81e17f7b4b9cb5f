package com.kd128.driftbottle.activity;

import android.os.Message;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * Updates the countdown text every 500 ms while the condition holds. The text is sent to the
 * handler as message 5 and shown as mm:ss.
 */
class RecordCountdownRunnable implements Runnable {
    final ActivityAudioCapture capture;

    RecordCountdownRunnable(ActivityAudioCapture audiocapture) {
        super();
        capture = audiocapture;
    }

    @Override
    public void run() {
        // Elapsed time is measured from startTime in milliseconds.
        capture.elapsedTime = System.currentTimeMillis() - capture.startTime;
        if (!capture.recording && capture.elapsedTime <= capture.updatePeriod) {
            SimpleDateFormat simpledateformat = new SimpleDateFormat("mm:ss");
            // remaining time out of 20 seconds
            String time = simpledateformat.format(new Date(20000L - capture.elapsedTime));
            // UI updates go through the handler, because this may run off the view's thread.
            Message msg = new Message();
            msg.what = 5;
            msg.obj = time;
            capture.handler.sendMessage(msg);
            // Schedules levelUpdater rather than this runnable; the loop continues only if
            // levelUpdater is this runnable.
            capture.handler.postDelayed(capture.levelUpdater, 500L);
        }
    }
}
