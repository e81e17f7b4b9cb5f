/*
 * Turns download callbacks into notification updates and, once a valid APK is on disk, posts the
 * install to the main thread.
 */
package com.kd128.base;

import android.app.Notification;
import android.view.View;

class DownloadThreadListener implements DownloadCallback {
	final DownloadThread task;

	DownloadThreadListener(DownloadThread task) {
		this.task = task;
	}

	@Override
	public void onProgress(long progress, long count) {
		// no length, or a compressed one, gives no share of the bytes read
		long p = count > 0 ? Math.min(progress * 100 / count, 100) : 0;
		// Notifies only when the whole percent changes, e.g. 4096 of 8192 bytes gives 50;
		// lastProgress starts at 0, so the 0% already shown is not sent again.
		if (p != task.lastProgress) {
			task.lastProgress = p;
			task.notification.contentView.setProgressBar(R.id.progressBar,
					100, (int) p, false);
			task.notification.contentView.setTextViewText(R.id.progressText,
					p + "%");
			task.notificationManager.notify(task.notificationId,
					task.notification);
		}
	}

	@Override
	public void onComplete() {
		task.notification.contentView.setViewVisibility(R.id.progressBar,
				View.GONE);
		task.notification.defaults = Notification.DEFAULT_SOUND;
		task.notification.contentIntent = task.contentIntent;
		task.notification.contentView.setTextViewText(R.id.progressText, "下载完成");
		task.notificationManager.notify(task.notificationId, task.notification);
		// The finished file is checked again so an unparsable download is not handed to the
		// installer.
		if (task.file.exists() && task.file.isFile()
				&& AppDownloadService.isValidApk(task.service, task.file.getPath())) {
			task.service.handler.post(new InstallApkTask(this));
		}
		// The notification is removed right after the completion update, whether or not an install
		// was posted.
		task.notificationManager.cancel(task.notificationId);
	}
}
