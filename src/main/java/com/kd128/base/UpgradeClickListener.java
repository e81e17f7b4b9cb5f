/*
 * Handles the upgrade button. An .apk URL starts AppDownloadService to download and install it. A
 * URL containing the app's package name opens the store page. Any other URL opens in a viewer.
 */
package com.kd128.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class UpgradeClickListener implements DialogInterface.OnClickListener {

	private final Context context;
	private final String url;
	private final String title;

	UpgradeClickListener(final Context context, final String url, final String title) {
		this.context = context;
		this.url = url;
		this.title = title;
	}

	@Override
	public void onClick(final DialogInterface dialog, int which) {
		String pack = context.getPackageName();
		if (url != null && url.endsWith(".apk")) {
			Intent intent = new Intent(context, AppDownloadService.class);
			intent.putExtra("appurl", url);
			// This extra becomes the notification ticker: the downloading label followed by the
			// app title.
			intent.putExtra("title", context.getResources().getString(R.string.downloading) + title);
			context.startService(intent);
		} else {
			// indexOf > 0 requires the package name somewhere after the first character of the
			// URL.
			if (url != null && url.indexOf(pack) > 0) {
				// If the market link cannot be opened, the catch falls back to the plain URL.
				try {
					Uri uri = Uri.parse("market://details?id="
							+ context.getPackageName());
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(it);
				} catch (Exception ex) {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(it);
				}
			} else {
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(it);
			}

		}
		dialog.dismiss();
	}
}
