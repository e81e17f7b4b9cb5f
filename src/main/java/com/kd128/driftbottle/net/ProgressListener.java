/*
 * Callback for upload progress: total body size and bytes written so far.
 */
package com.kd128.driftbottle.net;

public interface ProgressListener {
	void onProgress(long totalBytes, long bytesWritten);
}
