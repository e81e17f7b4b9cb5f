/*
 * Shows a progress dialog and, after a background step that does no work and returns null, opens
 * the system share chooser with plain text. The title and body of the shared text come from string
 * resources, and the File result is not used. The dialog is shown in onPreExecute and dismissed in
 * onPostExecute, both on the UI thread.
 */
package com.kd128.driftbottle.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import com.kd128.task.BaseAsyncTask;
import com.kd128.driftbottle.R;

public class ShareTask extends BaseAsyncTask<Void, Void, File> {
	ProgressDialog progressDialog;
	Context context;

	public ShareTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.generating_message), true, true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected File doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(File file) {
		// A failure while dismissing is only printed, so the share chooser still opens.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent sentIntent = new Intent(Intent.ACTION_SEND);
		sentIntent.setType("text/plain");
		String title = context.getResources().getString(R.string.share_message);
		String shareText = context.getResources().getString(R.string.share_text);
		// The same title fills both EXTRA_TITLE and EXTRA_SUBJECT, so targets that read either
		// field get it; it also heads the chooser.
		sentIntent.putExtra(Intent.EXTRA_TITLE, title);
		sentIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sentIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		context.startActivity(Intent.createChooser(sentIntent, title));
	}
}
