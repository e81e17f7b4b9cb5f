/*
 * Shares the viewer's current bitmap. With a progress dialog up, it writes the bitmap as share.png
 * in a driftbottle folder on external storage. It then offers the file through the system share
 * chooser with a file URI and the share text.
 */
package com.kd128.driftbottle.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.R;

import java.io.File;
import java.io.FileOutputStream;

public class ShareImageTask extends BaseAsyncTask<Void, Void, File> {
	final ActivityImageViewer viewer;
	ProgressDialog progressDialog;

	public ShareImageTask(ActivityImageViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.progressDialog = ProgressDialog.show(this.viewer, "", this.viewer.getResources().getString(R.string.waiting), true, true);
		// The dialog cannot be cancelled, so the user waits until the file is written.
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
	}

	@Override
	protected File doInBackground(Void... params) {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/driftbottle");
		// The result of mkdirs is not checked; if the folder is missing, opening the stream fails
		// and the catch returns null.
		dir.mkdirs();
		// The file name is fixed, so each share overwrites the previous image.
		File file = new File(dir, "share.png");

		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality value 90 does not change the output.
				this.viewer.bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			} finally {
				// Closing in finally releases the file even when compress throws.
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// nothing is shared when the image could not be written
			return null;
		}

		return file;
	}

	@Override
	protected void onPostExecute(File file) {
		try {
			// Dismiss errors are logged and ignored, so the share still proceeds.
			this.progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (file != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/png");
			String shareText = this.viewer.getResources().getString(R.string.share_text);
			String subjectText = this.viewer.getResources().getString(R.string.share_text);
			intent.putExtra(Intent.EXTRA_TITLE, shareText);
			intent.putExtra(Intent.EXTRA_SUBJECT, shareText);
			intent.putExtra(Intent.EXTRA_TEXT, subjectText);
			Uri uri = Uri.fromFile(file);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			viewer.startActivity(Intent.createChooser(intent, shareText));
		}

	}
}
