/*
 * Runs one download off the main thread, using the URL and notification fields that onStartCommand
 * sets before start(). Progress goes through DownloadThreadListener, and failures go through
 * DownloadFailedTask posted to the service handler.
 */
package com.kd128.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Environment;

import java.io.File;

class DownloadThread extends Thread {
	Notification notification;
	File file;
	final AppDownloadService service;
	int notificationId = 100;
	long lastProgress;

	DownloadThread(AppDownloadService service) {
		this.service = service;
	}

	String url;
	NotificationManager notificationManager;
	PendingIntent contentIntent;

	@Override
	public void run() {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			this.file = AppDownloadService.getApkFile(service, url);
			try {
				HttpDownloader.download(url, file, false,
						new DownloadThreadListener(this));
			} catch (Exception e1) {
				// Posted, not run here, because the Toast and notification cancel belong on the
				// main thread.
				service.handler.post(new DownloadFailedTask(this));
				e1.printStackTrace();
			}
		}
		// Stops the service whether the download succeeded, failed, or storage was missing.
		service.stopSelf();
	}
}
