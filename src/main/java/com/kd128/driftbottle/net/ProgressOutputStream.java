/*
 * Forwards writes to the wrapped stream, keeps a running byte count and reports it after each
 * write.
 */
package com.kd128.driftbottle.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream {
	private final ProgressListener listener;
	private long bytesWritten;
	private long totalBytes = 0L;

	public ProgressOutputStream(OutputStream out, long totalBytes,
			ProgressListener listener) {
		super(out);
		this.listener = listener;
		this.bytesWritten = 0L;
		this.totalBytes = totalBytes;
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		// Writing the whole array at once avoids FilterOutputStream's default of one write(int)
		// per byte, which would call the listener once per byte.
		out.write(buffer, offset, count);
		bytesWritten += count;
		// Runs on the thread that writes the request body, after the bytes have been handed to the
		// wrapped stream.
		listener.onProgress(totalBytes, bytesWritten);
	}

	@Override
	public void write(int oneByte) throws IOException {
		out.write(oneByte);
		bytesWritten++;
		listener.onProgress(totalBytes, bytesWritten);
	}
}
