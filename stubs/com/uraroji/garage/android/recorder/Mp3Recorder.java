// Stand-in for the native MP3 recorder library (not available here): AudioRecord, encoded by jump3r.
package com.uraroji.garage.android.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records mono 16-bit sound into an MP3 file. The handler gets failures as what = 2..8 and the
 * sound level (mean square of a buffer, a Double) as what = 9.
 */
public class Mp3Recorder {
	public static final int MSG_ERROR_GET_MIN_BUFFERSIZE = 2;
	public static final int MSG_ERROR_CREATE_FILE = 3;
	public static final int MSG_ERROR_REC_START = 4;
	public static final int MSG_ERROR_AUDIO_RECORD = 5;
	public static final int MSG_ERROR_AUDIO_ENCODE = 6;
	public static final int MSG_ERROR_WRITE_FILE = 7;
	public static final int MSG_ERROR_CLOSE_FILE = 8;
	public static final int MSG_LEVEL = 9;

	private final String path;
	private final int sampleRate;
	private Handler handler;
	private volatile boolean recording;
	private Thread thread;

	public Mp3Recorder(String path, int sampleRate) {
		this.path = path;
		this.sampleRate = sampleRate;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public boolean isRecording() {
		return recording;
	}

	public void start() {
		if (recording)
			return;
		recording = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				record();
				recording = false;
			}
		}, "Mp3Recorder");
		thread.start();
	}

	/** Stops and waits until the file is complete. */
	public void stop() {
		recording = false;
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void post(int what, Object obj) {
		if (handler != null)
			handler.obtainMessage(what, obj).sendToTarget();
	}

	private void record() {
		int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (minSize < 0) {
			post(MSG_ERROR_GET_MIN_BUFFERSIZE, null);
			return;
		}
		FileOutputStream out;
		try {
			out = new FileOutputStream(path);
		} catch (IOException e) {
			post(MSG_ERROR_CREATE_FILE, null);
			return;
		}
		AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize * 2);
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(sampleRate, 16, 1, true, false),
				32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		short[] samples = new short[sampleRate / 5];
		byte[] pcm = new byte[samples.length * 2];
		byte[] mp3 = new byte[7200 + pcm.length * 2];
		try {
			try {
				audio.startRecording();
			} catch (IllegalStateException e) {
				post(MSG_ERROR_REC_START, null);
				return;
			}
			while (recording) {
				int n = audio.read(samples, 0, samples.length);
				if (n < 0) {
					post(MSG_ERROR_AUDIO_RECORD, null);
					return;
				}
				double sum = 0;
				for (int i = 0; i < n; i++) {
					sum += samples[i] * samples[i];
					pcm[2 * i] = (byte) samples[i];
					pcm[2 * i + 1] = (byte) (samples[i] >> 8);
				}
				if (n > 0)
					post(MSG_LEVEL, Double.valueOf(sum / n));
				int size;
				try {
					size = encoder.encodeBuffer(pcm, 0, n * 2, mp3);
				} catch (RuntimeException e) {
					post(MSG_ERROR_AUDIO_ENCODE, null);
					return;
				}
				try {
					out.write(mp3, 0, size);
				} catch (IOException e) {
					post(MSG_ERROR_WRITE_FILE, null);
					return;
				}
			}
			try {
				out.write(mp3, 0, encoder.encodeFinish(mp3));
			} catch (IOException e) {
				post(MSG_ERROR_WRITE_FILE, null);
			}
		} finally {
			if (audio.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				audio.stop();
			audio.release();
			encoder.close();
			try {
				out.close();
			} catch (IOException e) {
				post(MSG_ERROR_CLOSE_FILE, null);
			}
		}
	}
}
