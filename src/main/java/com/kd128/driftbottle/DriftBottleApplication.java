package com.kd128.driftbottle;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.kd128.driftbottle.database.ChatDatabase;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.net.JsonFileWriter;
import com.kd128.driftbottle.service.MessageService;
import com.kd128.driftbottle.widget.FingerPictureView;
import com.kd128.driftbottle.widget.FingerTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriftBottleApplication extends Application {
	/**
	 * Set in onCreate. It is null until the application object has been created.
	 */
	private static DriftBottleApplication instance;

	public static DriftBottleApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Every image display caches in memory and on disk unless the caller passes other options.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options)
				.imageDownloader(new AppImageDownloader(this)).build());
		// an app opened with a stored session goes straight to the beach, so messaging starts here
		onBootCompleted();
	}

	public int getVersionCode() {
		try {
			// This returns 0 when the package info cannot be read.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/** The request data of a server call; ApiClient.callApi adds the user, session and version. */
	public JSONObject getBaseParams() {
		// A new object is made on each call, so callers can add fields without affecting one
		// another.
		return new JSONObject();
	}

	/** After login or first-run setup. */
	public void onEnterMain() {
		MessageService.start(this);
	}

	public void onBootCompleted() {
		String userId = Preferences.getInstance().getUserId();
		String sessionId = Preferences.getInstance().getSessionId();
		// Messaging needs both a user and a session. A null or empty value counts as logged out.
		if (userId != null && userId.length() > 0 && sessionId != null && sessionId.length() > 0)
			MessageService.start(this);
	}

	/** Tells the open session list to reload. */
	public void onUnreadMessage(String from) {
		// The same broadcast goes out for every sender, and the sender id is not sent.
		sendBroadcast(new Intent("DRIFT_SESSION_CHANGE"));
	}

	/** The server's profile of a user ({_id, name, avatar, country_code, address}), or null. */
	public JSONObject getUserInfo(String id) {
		JSONObject data = getBaseParams();
		try {
			data.put("other_user_id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = ApiClient.callApi("base", "userinfo", data, null, null);
		// A failed call gives null instead of the error response.
		return ApiClient.isResponseOk(result) ? result : null;
	}

	public void syncFriends() {
		sync("syncfriends", "friend");
	}

	public void syncSessions() {
		sync("syncsessions", "session");
	}

	/** Sends the dirty rows as "list" and stores the rows of the answer's "list". */
	void sync(String fun, String table) {
		// These rows are marked clean only after a good answer. If the call fails they stay dirty
		// for the next sync.
		JSONArray dirty = ChatDatabase.getDirtyRows(this, table);
		JSONObject data = getBaseParams();
		try {
			data.put("list", dirty);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = ApiClient.callApi("base", fun, data, null, null);
		if (ApiClient.isResponseOk(result))
			ChatDatabase.storeSynced(this, table, dirty, result.optJSONArray("list"));
	}

	/**
	 * Bare names (avatar keys, file names) come from the app's file folder when there, else from
	 * the server; a ".json.zip" finger drawing is rendered to a PNG.
	 */
	static class AppImageDownloader extends BaseImageDownloader {
		AppImageDownloader(Context context) {
			super(context);
		}

		@Override
		public InputStream getStream(String uri, Object extra) throws IOException {
			InputStream in;
			// Full URIs such as http, file or content go to the default loader unchanged.
			if (Scheme.ofUri(uri) != Scheme.UNKNOWN) {
				in = super.getStream(uri, extra);
			} else {
				// A bare name is looked for in the app's folder first, and the server is asked
				// only when the file is missing.
				File file = ApiClient.getFileInAppDir(uri);
				in = file.exists() ? new FileInputStream(file) : super.getStream(ApiClient.resolveUrl(uri), extra);
			}
			// Only finger drawings are converted. Other streams pass through unread.
			if (!uri.endsWith(".json.zip"))
				return in;
			try {
				byte[] zip = in.readAllBytes();
				in.close();
				JSONObject json = new JSONObject(new String(JsonFileWriter.unzipFirstEntry(zip), "UTF-8"));
				// Drawings are rendered at the screen width, whatever size the view asks for.
				int width = context.getResources().getDisplayMetrics().widthPixels;
				// Version 2 is a finger text. Any other value, including a missing v, is read as a
				// finger picture.
				Bitmap bitmap = json.optInt("v") == 2 ? FingerTextView.renderToBitmap(context, json, width)
						: FingerPictureView.renderBitmap(context, json, width);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// PNG is lossless, so the quality of 100 has no effect here.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				return new ByteArrayInputStream(out.toByteArray());
			} catch (Exception e) {
				// Unzip, parse and render failures surface as the IOException the image loader
				// expects.
				throw new IOException(e);
			}
		}
	}
}
