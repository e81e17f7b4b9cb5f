/*
 * Posted to the service handler so the installer starts from the main thread with the finished
 * file.
 */
package com.kd128.base;

class InstallApkTask implements Runnable {
	final DownloadThreadListener listener;

	InstallApkTask(DownloadThreadListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.task.service.installApk(listener.task.file);
	}
}
