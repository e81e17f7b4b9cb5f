/*
 * Handles messages for the audio capture screen on the thread whose looper the handler is bound
 * to, which by default is the thread that created it. Code 2 ends a recording when time runs out:
 * it cancels and clears the activity's timeout task, stops recording, resets the record button and
 * shows a toast. Code 5 puts the message object's text into the time label. Other codes are
 * ignored.
 */
package com.kd128.driftbottle.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.kd128.driftbottle.R;

class AudioCaptureHandler extends Handler {
    final ActivityAudioCapture activity;

    AudioCaptureHandler(ActivityAudioCapture activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 2:
                //stop record
                activity.timeoutTask.cancel();
                // The task is cleared right after it is cancelled, so the cancel call above needs
                // a new timeout task to be set before each code-2 message.
                activity.timeoutTask = null;
                activity.stopRecording();
                activity.recordButton.setBackgroundResource(R.drawable.button_circle);
                Toast.makeText(activity, activity.getResources().getString(R.string.timeisup), Toast.LENGTH_LONG).show();
                activity.recordButton.setText(activity.getResources().getString(R.string.speak));
                break;
            case 5:
                // obj must be non-null here, because its toString text is shown as it is.
                activity.timeText.setText(message.obj.toString());
                break;
            default:
                break;
        }
    }
}
