/*
 * Records a voice clip to an MP3 file in the app directory, lets the user play it back, and hands
 * the file name back to the caller. onCreate picks a random file name and builds the recorder.
 * Touches on the record button go to RecordTouchListener, while play, cancel and done go through
 * onClick. Recording and playback share the recorder, player and timeout-task fields. Each stop
 * path (stopRecording, onPause, onCompletion, onDestroy and a failed prepare) releases the player
 * and nulls it, so the next play builds a fresh one.
 */
package com.kd128.driftbottle.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.net.ApiClient;
import com.uraroji.garage.android.recorder.Mp3Recorder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.UUID;

public class ActivityAudioCapture extends Activity implements
		MediaPlayer.OnCompletionListener, View.OnClickListener {
	private Mp3Recorder recorder;

	/**
	 * The name this screen records to and returns.
	 */
	private String fileName = null;

	long startTime;
	long elapsedTime;
	TimerTask timeoutTask;
	ImageView recordIndicator;

	TextView timeText = null;
	Button recordButton = null;
	Button playButton = null;
	MediaPlayer player = null;
	Handler handler = new AudioCaptureHandler(this);
	byte playProgress = 20;
	boolean playing = true;

	Runnable progressUpdater = new AudioProgressUpdater(this);

	boolean notRecording = true;

	Runnable countdownUpdater = new RecordCountdownRunnable(this);
	/**
	 * Timer(true) runs its tasks on a daemon thread, so it does not keep the process alive; every
	 * timeout task this screen schedules shares it.
	 */
	Timer timer = new Timer(true);
	/**
	 * Time limit in milliseconds, used by startRecording as both the delay and the period of the
	 * timeout task.
	 */
	int recordLimit = 20050;
	double maxSample = 0;
	double minSample = Double.MAX_VALUE;
	/**
	 * Deletes any earlier take so the recorder starts a fresh file; the time limit task fires after
	 * recordLimit milliseconds.
	 */
	final void startRecording() {
		ApiClient.getFileInAppDir(fileName).delete();
		recorder.start();
		timeoutTask = new RecordTimeoutTask(this);
		// Because recordLimit is both delay and period, the task first runs 20050 ms after start,
		// then again every 20050 ms until stopRecording or onDestroy cancels it.
		timer.schedule(timeoutTask, recordLimit, recordLimit);
	}

	/**
	 * Cancels the time limit task before stopping, and releases any playback so the next play
	 * re-reads the new file.
	 */
	final void stopRecording() {
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
		recorder.stop();
		if (player != null) {
			player.release();
			player = null;
		}
		recordIndicator.setImageLevel(0);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_audioplayer);

		// A fresh random name for each screen instance means each visit records to its own file
		// and never overwrites an earlier clip. startRecording, play and finishWithResult all use
		// this same name.
		UUID uuid = UUID.randomUUID();
		fileName = uuid.toString() + ".mp3";
		String filePath = ApiClient.getFileInAppDir(fileName).getAbsolutePath();
		recorder = new Mp3Recorder(filePath, 8000);
		recorder.setHandler(new RecorderHandler(this));

		timeText = (TextView) findViewById(R.id.txtTime);
		recordButton = (Button) findViewById(R.id.btnRecord);
		playButton = (Button) findViewById(R.id.btnPlay);
		playButton.setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnDone).setOnClickListener(this);
		recordIndicator = (ImageView) findViewById(R.id.imgFlag);
		recordButton.setOnTouchListener(new RecordTouchListener(this));
		playButton.setBackgroundResource(2130837710);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops recording on pause but leaves the time limit task running; onDestroy cancels it.
		recorder.stop();
		if (player != null) {
			player.release();
			player = null;
		}
	}

	long lastClickTime;

	@Override
	public void onClick(View v) {
		// The finally block clears busy on every path, including the early returns below, so it
		// only blocks a click that arrives while this call is still running.
		if (busy)
			return;

		busy = true;
		try {
			switch (v.getId()) {
			case R.id.btnCancel:
				finish();
				overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top);
				break;

			case R.id.btnDone:
				// Recording is stopped first so the file is closed before finishWithResult checks
				// it and hands back its name.
				stopRecording();
				this.recordButton.setBackgroundResource(R.drawable.btn_stop);
				finishWithResult();
				break;

			case R.id.btnPlay:
				// Clicks less than 500 ms apart are dropped without updating lastClickTime. With
				// lastClickTime at 1000, a click at 1300 (gap 300) is ignored and one at 1600 is
				// accepted. This local elapsedTime shadows the field of the same name, which is
				// left untouched.
				long currentClickTime = System.currentTimeMillis();
				long elapsedTime = currentClickTime - lastClickTime;
				if (elapsedTime < 500)
					return;
				lastClickTime = currentClickTime;
				String filePath = null;
				if (ApiClient.getFileInAppDir(fileName).exists()) {
					filePath = ApiClient.getFileInAppDir(fileName).getAbsolutePath();
				}
				// The file lookup runs first, but when storage is not mounted that toast is shown
				// even if the file is also missing.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(this, this.getResources().getString(R.string.error_sdcard_invalid), Toast.LENGTH_SHORT).show();
					return;
				}
				if (filePath == null) {
					Toast.makeText(this, this.getResources().getString(R.string.error_no_file), Toast.LENGTH_SHORT).show();
					return;
				} else if (player != null && player.isPlaying()) {
					if (player.isPlaying()) {
						player.pause();
						playing = false;
					}
					playButton.setBackgroundResource(R.drawable.btn_play);
					break;
				}
				// With no player, a new one is built, prepared on the file and started; with a
				// paused one, playback resumes. Either way, the progress runnable is posted 10 ms
				// later.
				if (player == null) {
					player = new MediaPlayer();
					player.setOnCompletionListener(this);

					try {
						player.setDataSource(filePath);
						player.prepare();
						player.start();
						handler.postDelayed(progressUpdater, 10);
					} catch (IOException e) {
						// When prepare fails, the player is let go and the button stays on play.
						Log.e("AudioCaptureActivity", "prepare() failed");
						player.release();
						player = null;
						break;
					}
				} else if (!player.isPlaying()) {
					player.start();
					handler.postDelayed(progressUpdater, 10);
				}
				// Reached only after playback has started or resumed, so the progress value, the
				// flag and the pause icon are set together.
				playProgress = 20;
				playing = true;
				playButton.setBackgroundResource(R.drawable.btn_pause);
				break;
			}
		} finally {
			busy = false;
		}
	}

	boolean canRecord = true;
	boolean busy = false;

	boolean paused = false;

	public void finishWithResult() {
		// The caller gets RESULT_OK and the name under the fname extra only when the file exists.
		// Otherwise the activity finishes without setting a result, which Android reports as
		// RESULT_CANCELED.
		if (ApiClient.getFileInAppDir(fileName).exists()) {
			Intent i = new Intent();
			i.putExtra("fname", fileName);
			setResult(Activity.RESULT_OK, i);
			finish();
			overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top);
		} else {
			finish();
			overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top);
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void onCompletion(MediaPlayer mp) {
		// Formatting the duration as a UTC date turns milliseconds into minutes and seconds: 65000
		// ms gives 01:05. There is no hours field, so 3661000 ms shows as 01:01.
		SimpleDateFormat format = new SimpleDateFormat("mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String min = format.format(new Date(player.getDuration()));
		timeText.setText("" + min);
		playButton.setBackgroundResource(R.drawable.btn_play);
		// Releasing here means the next play click builds and prepares a new player.
		player.release();
		player = null;
	}

	protected void onDestroy() {
		super.onDestroy();

		if (player != null) {
			player.release();
			player = null;
			playButton.setBackgroundResource(R.drawable.btn_play);
		}

		// Unlike onPause, the stop here is guarded by isRecording. The timeout task that onPause
		// leaves scheduled is cancelled here.
		if (recorder.isRecording()) {
			recorder.stop();
		}
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top);
		}

		// After finishing on back, the event still goes on to super.
		return super.onKeyDown(keyCode, event);
	}
}
