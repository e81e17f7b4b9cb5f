/*
 * Runs on the service handler after a failed download: shows a failure Toast and removes that
 * download's progress notification.
 */
package com.kd128.base;

import android.widget.Toast;

class DownloadFailedTask implements Runnable {
	final DownloadThread task;

	DownloadFailedTask(DownloadThread task) {
		this.task = task;
	}

	@Override
	public void run() {
		Toast.makeText(task.service.getApplicationContext(), "下载失败",
				Toast.LENGTH_LONG).show();
		task.notificationManager.cancel(task.notificationId);
	}
}
