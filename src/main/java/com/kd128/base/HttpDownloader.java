/*
 * Fetches a URL into a file with a blocking HTTP GET and reports progress and completion to a
 * DownloadCallback. It can resume from the file's current length with a Range header. It returns
 * the number of bytes written in this call. A non-200 reply ends in an exception instead, and
 * onComplete is called only after a successful read.
 */
package com.kd128.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class HttpDownloader {

	public static long download(String url, File file, boolean append, DownloadCallback callback) throws Exception {
		long bytes = -1;
		// Without append, any old file is removed so writing starts from empty.
		if (!append && file.exists() && file.isFile()) {
			file.delete();
		}
		long downloadedLen = 0;
		if (append && file.exists() && file.exists()) {
			FileInputStream ffin = null;
			try {
				ffin = new FileInputStream(file);
				downloadedLen = ffin.available();
			} finally {
				if (ffin != null) {
					ffin.close();
				}
			}
		}
		HttpGet req = new HttpGet(url);
		if (downloadedLen > 0) {
			// Asks the server for bytes from the existing length onward, e.g. bytes=1024- when
			// 1024 bytes are on disk.
			req.addHeader("RANGE", "bytes=" + downloadedLen + "-");
		}
		HttpParams httpParameters = new BasicHttpParams();
		// 10 s to connect and 40 s without data before a read fails.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 40000);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		InputStream in = null;
		FileOutputStream out = null;
		try {
			HttpResponse res;
			res = httpClient.execute(req);
			// Only status 200 is read; any other status leaves bytes at -1 and leads to the
			// exception below.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				in = res.getEntity().getContent();
				long contentLength = res.getEntity().getContentLength();
				Header contentEncoding = res.getFirstHeader("Content-Encoding");
				// A gzip body is unwrapped, so contentLength still counts compressed bytes while
				// progress counts unpacked ones.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}
				out = new FileOutputStream(file, append);
				bytes = 0;

				int n;
				byte[] buffer = new byte[8192];
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					out.flush();
					bytes += n;
					if (callback != null) {
						callback.onProgress(bytes, contentLength);
					}
				}
				if (bytes < 0) {
					bytes = 0L;
				}
			}
		} finally {
			// Streams and the client's connections are released even when the read throws.
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			httpClient.getConnectionManager().shutdown();
		}

		if (bytes < 0) {
			throw new Exception("Download file fail: " + url);
		}
		if (callback != null) {
			callback.onComplete();
		}
		return bytes;
	}
}
