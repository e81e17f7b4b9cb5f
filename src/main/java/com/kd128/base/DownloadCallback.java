/*
 * Receives progress and completion from HttpDownloader.download, on the downloading thread.
 */
package com.kd128.base;

public interface DownloadCallback {
	void onProgress(long progress, long count);

	void onComplete();
}
