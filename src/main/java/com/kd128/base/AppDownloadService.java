/*
 * Downloads an APK in the background and hands it to the system installer, and shows the dialog
 * that starts this. onStartCommand reads the URL and title extras. If a valid APK for that URL is
 * already on disk, it installs it at once. Otherwise it builds a progress notification and starts
 * a DownloadThread, which reports back through the handler field. The static helpers for the APK
 * path and the validity check are shared with the download thread and its listener, so both sides
 * agree on one file per URL.
 */
package com.kd128.base;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.File;

public class AppDownloadService extends Service {

	/**
	 * Static counter: each download takes the current value and then increments it, so
	 * simultaneous downloads get separate notifications.
	 */
	private static int notificationId = 12345678;

	public static int getVersionCode(Context mContext, String packageName) {
		// Stays -1 when the package is not installed, because the lookup exception is caught.
		int versionCode = -1;
		try {
			versionCode = mContext.getPackageManager().getPackageInfo(
					packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	// the app's own folder, which other apps cannot write to
	private static File getDownloadDir(Context context) {
		File dir = context.getExternalFilesDir("download");
		// Created here so the downloader's FileOutputStream later finds an existing parent folder.
		dir.mkdirs();
		return dir;
	}

	static File getApkFile(Context context, String url) {
		File dir = getDownloadDir(context);
		// The name comes from the URL's hash code, so a repeated request for the same URL resolves
		// to the same file and can reuse a finished download.
		return new File(dir, "app_" + url.hashCode() + ".apk");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no mounted external storage, or with no intent, nothing is downloaded.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return super.onStartCommand(intent, flags, startId);
		}
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);
		String url = intent.getStringExtra("appurl");

		String title = intent.getStringExtra("title");
		File file = AppDownloadService.getApkFile(this, url);
		// A valid APK left from an earlier download skips the network entirely.
		if (file.exists() && file.isFile()
				&& AppDownloadService.isValidApk(this, file.getPath())) {
			installApk(file);
			return super.onStartCommand(intent, flags, startId);
		}

		DownloadThread dt = new DownloadThread(this);
		dt.url = url;
		dt.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		dt.notification = new Notification();
		dt.notificationId = notificationId++;
		dt.notification.contentView = new RemoteViews(getApplication()
				.getPackageName(), R.layout.app_upgrade_notification);
		Intent in = new Intent();

		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		in.setClass(getApplication().getApplicationContext(),
				AppDownloadService.class);

		// The fixed request code with FLAG_UPDATE_CURRENT makes every download reuse one
		// PendingIntent, updated in place.
		dt.contentIntent = PendingIntent.getActivity(this,
				R.string.downloading, in, PendingIntent.FLAG_UPDATE_CURRENT);
		dt.notification.icon = R.drawable.ic_launcher;
		dt.notification.tickerText = title != null && title.length() > 0 ? title
				: "正在下载";
		dt.notification.contentIntent = dt.contentIntent;
		dt.notification.contentView.setProgressBar(R.id.progressBar, 100, 0,
				false);
		dt.notification.contentView.setTextViewText(R.id.title,
				dt.notification.tickerText);
		dt.notification.contentView.setTextViewText(R.id.progressText, "0%");
		// Cancelling first replaces any leftover notification with this id by a fresh one at 0%.
		dt.notificationManager.cancel(dt.notificationId);
		dt.notificationManager.notify(dt.notificationId, dt.notification);
		// The fields above must be set before start(), since run reads them on the new thread.
		dt.start();

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * True only if PackageManager can parse the archive; a null result or any exception gives
	 * false, so a file it cannot parse is rejected.
	 */
	public static boolean isValidApk(Context cxt, String apkPath) {
		try {
			PackageManager pm = cxt.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_ACTIVITIES);
			if (info != null) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void installApk(File apkFile) {
		Uri uri = Uri.fromFile(apkFile);
		Intent it = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is required because the activity is started from a Service context rather than
		// from an activity.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(it);
	}

	public static void showUpgradeDialog(
			final Context context,
			final boolean forceUpdate,//是否强制更新
			final String appVersionName,//App版本名称
			final String updateLog,//更新日志
			final String showUrl,//更新地址
			final String appTitle//应用名称
	) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.findnewversion) + ":" + appVersionName);
		builder.setMessage(updateLog);
		builder.setPositiveButton(context.getResources().getString(R.string.upgradenow),
				new UpgradeClickListener(context, showUrl, appTitle));
		// A forced update gets no dismiss button, and setCancelable(false) below also blocks the
		// back key, leaving upgrade as the only way out.
		if (!forceUpdate) {
			builder.setNegativeButton(context.getResources().getString(R.string.nexttime),
					 new DismissClickListener());
		}
		AlertDialog mAlertDialog = builder.create();
		mAlertDialog.setCancelable(false);
		mAlertDialog.show();
	}

	/**
	 * Created on the thread that constructs the service, the main thread, so runnables posted from
	 * DownloadThread run there for the Toast and the installer launch.
	 */
	Handler handler = new Handler();

}//整个Service类结束
