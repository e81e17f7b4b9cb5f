/*
 * Static helpers for talking to the app server over HTTP, plus paths under the external-storage
 * "driftbottle" folder and URLs relative to baseUrl. The static block builds one pooled client
 * that every postForm call shares. postForm turns a JSONObject of parameters into either a
 * URL-encoded form or a multipart body with files, and always hands back a JSONObject. callApi
 * wraps a module, function and data with the session fields and posts them to baseUrl + "/api".
 * isResponseOk and getErrorMessage then read the "err" and "msg" fields that the server or
 * postForm put in that reply.
 */
package com.kd128.driftbottle.net;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.kd128.driftbottle.DriftBottleApplication;
import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.Preferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
	/**
	 * Root of every server URL built here: flag images, resolved file names and the "/api"
	 * endpoint; being public and non-final, a reassignment changes every URL built afterwards.
	 */
	public static String baseUrl = "https://app-server.example";
	public static String wsUrl = "wss://app-server.example";
	/**
	 * One client shared by all requests, created once in the static block below.
	 */
	private static HttpClient httpClient = null;

	static {
		HttpParams params = new BasicHttpParams();

		// The pool holds at most 20 connections overall and 20 per route, so a single server host
		// may use all 20; a caller waits up to 30 s for a free pooled connection.
		ConnManagerParams.setMaxTotalConnections(params, 20);
		ConnManagerParams.setTimeout(params, 30 * 1000);
		ConnPerRoute connPerRoute = new ConnPerRouteBean(20);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

		// 30 s to open a connection, then 40 s of silence on an open socket before a read fails.
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 40 * 1000);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// The thread-safe manager lets postForm run on several threads at once over the one shared
		// client.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		httpClient = new DefaultHttpClient(cm, params);
	}

	/**
	 * Returns null when the asset cannot be opened; decodeStream also yields null for data it
	 * cannot decode.
	 */
	public static Bitmap loadAssetBitmap(Context context, String name) {
		Bitmap bm = null;
		AssetManager am = context.getAssets();
		InputStream in;
		try {
			in = am.open(name);
			bm = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	public static boolean isValidEmail(String email) {

		Pattern pattern = Pattern
				.compile("^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$"); // 正则表达式
		Matcher mc = pattern.matcher(email);
		return mc.matches();
	}

	/**
	 * Only names the folder; unlike the helpers below it does not create it.
	 */
	public static File getAppDir() {
		return new File( Environment.getExternalStorageDirectory().getAbsolutePath(),
				"/driftbottle");
	}
	
	/**
	 * Creates "driftbottle/file" when it is absent but not the named file itself; a null name
	 * gives null.
	 */
	public static File getFileInAppDir(String name) {
		 if( name == null  ) return null;
		
		File parentFile = new File(
				Environment.getExternalStorageDirectory().getAbsolutePath(),
				"/driftbottle");

		File file = new File(parentFile,"file");
		if (!file.exists())
			file.mkdirs();
		
		file = new File( file, name  );
		return file;
	}

	/**
	 * Creates the driftbottle folder if needed; crash.txt itself is only named, not created.
	 */
	public static File getCrashLogFile() {
		File parentFile = new File(
				Environment.getExternalStorageDirectory().getAbsolutePath(),
				"/driftbottle");

		if (!parentFile.exists())
			parentFile.mkdirs();
		File file = new File(parentFile, "crash.txt");
		return file;
	}

	/**
	 * Same as getCrashLogFile but for crashtemp.txt in that folder.
	 */
	public static File getCrashTempFile() {
		File parentFile = new File(
				Environment.getExternalStorageDirectory().getAbsolutePath(),
				"/driftbottle");

		if (!parentFile.exists())
			parentFile.mkdirs();

		File file = new File(parentFile, "crashtemp.txt");
		return file;
	}

	/**
	 * The code is lowercased, so "US" gives baseUrl + "/flags/us.png"; null in gives null out.
	 */
	public static String getFlagUrl(String countryCode) {
		if (countryCode == null)
			return null;

		return baseUrl + "/flags/" + countryCode.toLowerCase() + ".png";
	}

	public static String resolveUrl(String url) {
		if (url == null) {
			url = "";
		} else if (url != null
				&& (url.startsWith("http://") || url.startsWith("https://"))) {
			// absolute URLs are kept as they are
		} else {
			url = baseUrl + "/file/" + url;
		}

		return url;
	}

	public static boolean isResponseOk(JSONObject result) {
		// optString turns a numeric 401 into "401", so both a server's string code and an HTTP 401
		// status stored by postForm send the logout broadcast.
		if( result != null && "401".equals( result.optString("err"))){
			Intent broadcast = new Intent("DRIFT_LOGOUT");
			DriftBottleApplication.getInstance().sendBroadcast(broadcast);
		}
		
		// Success means a non-null reply whose err is absent, JSON null or the literal string
		// "null"; any other err, such as "exception" from postForm, counts as failure.
		return result != null && (!result.has("err") || result.isNull("err")
				|| "null".equals(result.opt("err")));
	}

	/**
	 * A "500" code, string or number, or the string "network" maps to the localized network error;
	 * otherwise a non-null msg wins, else the raw err; a null reply gives "".
	 */
	public static String getErrorMessage(Context context, JSONObject result) {
		if (result == null)
			return "";
		if( "500".equals( result.optString("err") ) )
			return context.getResources().getString(R.string.err_network);
		if( "network".equals( result.opt("err") ) )
			return context.getResources().getString(R.string.err_network);
		if (result.has("msg") && !result.isNull("msg"))
			return result.optString("msg");
		else
			return result.optString("err");
	}

	/**
	 * Never returns null: a 200 reply is parsed as JSON; another status gives {err: status code,
	 * msg: body}; any exception, including a 200 body that is not JSON, gives {err: "exception",
	 * msg: its message}.
	 */
	public static JSONObject postForm(String url, JSONObject params,
			JSONObject files, ProgressListener listener) {
		JSONObject response = null;
		try {
			HttpPost postMethod = new HttpPost(url);

			// With files, each files value is a local path sent as a file part under its key, then
			// each params value is sent as UTF-8 text; without files, params go as UTF-8
			// URL-encoded pairs.
			if (files != null) {
				MultipartEntity entity = new MultipartEntity();

				Iterator<String> iterator = files.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					entity.addPart( key, new FileBody(
							new File(files.optString(key))));
				}
				iterator = params.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					entity.addPart( key,new StringBody( params.opt(key).toString(),
									Charset.forName("UTF-8") ) );
				}

				// Wrapping the body reports progress as bytes reach the socket; postForm wraps
				// only for a non-null listener.
				if (listener != null) {
					postMethod.setEntity(new ProgressHttpEntity(entity,
							listener));
				} else {
					postMethod.setEntity(entity);
				}
			} else {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				Iterator<String> iterator = params.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					nvps.add(new BasicNameValuePair(key, params.opt(key)
							.toString()));
				}
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,
						"UTF-8");
				if (listener != null) {
					postMethod.setEntity(new ProgressHttpEntity(entity,
							listener));
				} else {
					postMethod.setEntity(entity);
				}
			}

			HttpResponse httpResponse = httpClient.execute(postMethod);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String resultStr = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				response = new JSONObject(resultStr);
			} else {
				response = new JSONObject();
				// The status is stored as a number; isResponseOk and getErrorMessage compare it
				// through optString.
				response.put("err", httpResponse.getStatusLine().getStatusCode());
				String resultStr = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				response.put("msg", resultStr);

			}

		} catch (Exception e) {
			e.printStackTrace();

			response = new JSONObject();
			try {
				response.put("err", "exception");
				response.put("msg", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}

		return response;
	}

	public static JSONObject callApi(String mod, String fun, JSONObject data,
			JSONObject files, ProgressListener listener) {
		// The form carries one field, "data", whose value is the JSON text {mod, fun, data};
		// params holds a reference to data, so the session fields added below still appear when
		// packet is serialized.
		JSONObject params = new JSONObject();
		JSONObject packet = new JSONObject();

		try {
			params.put("mod", mod);
			params.put("fun", fun);
			params.put("data", data);

			// These puts change the caller's data object in place.
			data.put("user_id", Preferences.getInstance().getUserId());
			data.put("session_id", Preferences.getInstance().getSessionId());

			data.put("versionCode",DriftBottleApplication.getInstance().getVersionCode() );

			packet.put("data", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// the request data carries the session id, so only the call is logged
		Log.d("Util params:", mod + " " + fun);
		JSONObject response = postForm(baseUrl + "/api", packet, files, listener);
		// postForm never returns null, so toString here cannot fail on a missing reply.
		Log.d("Util result:", response.toString());
		return response;
	}


}
