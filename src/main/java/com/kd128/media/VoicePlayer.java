/*
 * All play calls queue on one worker thread, so downloads run one after another. The caller's
 * ParamRunnable carries the path in its param field and is then posted to the main looper. release
 * stops the worker and drops posts that have not yet run.
 */
package com.kd128.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kd128.driftbottle.net.ApiClient;
import com.kd128.task.ParamRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches voice clips into the app's file folder and hands the local path to a ParamRunnable
 * on the main thread (null when the clip could not be fetched).
 */
public class VoicePlayer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public VoicePlayer(Context context) {
	}

	public void play(final String url, final ParamRunnable done) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				done.param = fetch(url);
				handler.post(done);
			}
		});
	}

	private static String fetch(String url) {
		// The cached file is named by the URL's last path segment, so URLs ending in the same name
		// share one file.
		File file = ApiClient.getFileInAppDir(url.substring(url.lastIndexOf('/') + 1));
		if (!file.exists()) {
			// The clip is written to a .part file that is renamed only after a full copy. A failed
			// download therefore never looks cached on the next call, and its partial file is
			// deleted.
			File part = new File(file.getPath() + ".part");
			try (InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(part)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
			} catch (Exception e) {
				e.printStackTrace();
				part.delete();
				return null;
			}
			part.renameTo(file);
		}
		return file.getAbsolutePath();
	}

	public void release() {
		executor.shutdownNow();
		handler.removeCallbacksAndMessages(null);
	}
}
