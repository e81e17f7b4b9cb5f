/*
 * Long-running started service that keeps one ReliableSocket open for the logged-in user and acts
 * as its listener. Received messages are pre-processed on the socket callback (logout, forced
 * upgrade, bottle picks) and then handed to the service handler for listeners, notifications and
 * storage; send results take the same route. The service also keeps the queue of received bottles
 * waiting to be sent back, drives a one-minute heartbeat that returns stale ones, and uploads
 * network location fixes. Static helpers reach the running service through instance, which is set
 * only between onCreate and onDestroy.
 */
package com.kd128.driftbottle.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.kd128.driftbottle.DriftBottleApplication;
import com.kd128.driftbottle.activity.ActivityDriftBottle;
import com.kd128.driftbottle.activity.ActivityFriendChat;
import com.kd128.driftbottle.database.ChatDatabase;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.socket.ReliableSocket;
import com.kd128.socket.SocketListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends Service implements LocationListener, SocketListener {
	/**
	 * Set in onCreate and cleared in onDestroy; driftBottle, stop and cancelNotification reach the
	 * service only through it.
	 */
	private static MessageService instance;
	/**
	 * Raw shared list of MessageListener objects. add and remove lock on it, and the delivery
	 * runnables walk it in registration order, stopping at the first listener that returns true.
	 */
	static List listeners = new ArrayList();
	/**
	 * Latest accepted fix: the last known network fix at startup, then only fixes that
	 * isBetterLocation prefers. uploadLocation sends this value.
	 */
	Location lastLocation;
	private ReliableSocket webSocket = null;
	/**
	 * Keeps startHeartbeat from starting a second self-rescheduling heartbeat chain on this
	 * instance.
	 */
	boolean heartbeatScheduled = false;
	/**
	 * Received bottle_drift messages waiting to be sent back, oldest first, each stamped with
	 * drifttime on arrival. handleBottleDrift sends the oldest back once nine are held, and
	 * BottleTimeoutTask sends back those older than three hours.
	 */
	public final List bottleDrifts = new ArrayList();
	/**
	 * Time the last notification was posted; a notification within 3000 ms of it gets neither
	 * sound nor vibration.
	 */
	long lastNotifyTime = 0;

	public static MessageService getInstance() {
		return instance;
	}

	/**
	 * The first call creates the service and runs onCreate; every call runs onStartCommand, and
	 * both connect.
	 */
	public static void start(Context context) {
		context.startService(new Intent(context, MessageService.class));
	}

	/**
	 * Only closes the socket; the service itself keeps running, and the next onStartCommand
	 * connects again.
	 */
	public static void stop(Context context) {
		if (instance != null) {
			instance.disconnect();
		}
	}

	/**
	 * Synchronized with disconnect so the socket field is built by one caller at a time. Nothing
	 * happens if a socket already exists or if the stored user id or session id is null or empty.
	 * The socket gets this service as its listener, so its traffic arrives in onMessage and
	 * onMessageStatus.
	 */
	public synchronized void connect() {
		Log.d("MessageService", "start");

		// Makes Java name resolution prefer IPv4 addresses; it is set before the socket is
		// created.
		System.setProperty("java.net.preferIPv6Addresses", "false");

		if (webSocket == null) {
			String userId = Preferences.getInstance().getUserId();
			if (userId != null && userId.length() != 0) {
				String sessionId = Preferences.getInstance().getSessionId();
				if (sessionId != null && sessionId.length() != 0) {
					URI url = URI.create(ApiClient.wsUrl);
					Map headers = new HashMap();
					headers.put("Sec-WebSocket-Protocol", "driftbottle");
					headers.put("user_id", userId);
					headers.put("session_id", sessionId);
					webSocket = new ReliableSocket(url, this, headers);
				}
			}
		}
	}

	/**
	 * Nulls the field after closing so the next connect builds a fresh socket.
	 */
	public synchronized void disconnect() {
		Log.d("MessageService", "stop");

		if (webSocket != null) {
			webSocket.close();
			webSocket = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("MessageService", "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("MessageService", "onCreate");
		super.onCreate();

		// Set before connect and before the location and heartbeat setup, so static helpers
		// already find this instance.
		instance = this;
		this.connect();
		startLocationUpdates();
		startHeartbeat();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("MessageService", "onStartCommand");

		this.connect();
		// START_STICKY asks the system to recreate the service after killing it, which calls
		// onStartCommand again and reconnects.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d("MessageService", "onDestroy");
		super.onDestroy();

		// Cleared first so static helpers stop reaching the service while it shuts down.
		instance = null;
		stopLocationUpdates();
		disconnect();
	}

	/**
	 * Overwrites from with the current user id, stores the message, then writes it. With no
	 * socket, the message is neither stored nor sent, and no error is raised.
	 */
	public void send(JSONObject jo) throws JSONException {
		if (webSocket != null) {
			try {
				jo.put("from", Preferences.getInstance().getUserId());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// stored first, so a send state that arrives at once finds the row
			ChatDatabase.saveMessage(getApplicationContext(), jo);
			webSocket.send(jo);
		}
	}

	/**
	 * Runs the first scheduleHeartbeat only once per instance; after that, each HeartbeatRunnable
	 * posts the next one.
	 */
	private void startHeartbeat() {
		if (!heartbeatScheduled) {
			heartbeatScheduled = true;
			scheduleHeartbeat();
		}
	}

	/**
	 * Posts a new HeartbeatRunnable 60,000 ms ahead. The runnable calls this again as it starts,
	 * so ticks repeat about once a minute.
	 */
	final void scheduleHeartbeat() {
		handler.postDelayed(new HeartbeatRunnable(this), 60 * 1000);
	}

	/**
	 * Created with the service object, so it is bound to the looper of the thread that constructs
	 * the service; all delivery runnables run there.
	 */
	Handler handler = new Handler();

	@Override
	public void onMessage(ReliableSocket socket, JSONObject jo) {
		try {
			jo.remove("it");
			jo.put("it", System.currentTimeMillis());
			String fun = jo.optString("fun");
			if ("401".equals(fun)) {
				Intent intent = new Intent("DRIFT_LOGOUT");
				DriftBottleApplication.getInstance().sendBroadcast(intent);
				socket.close();
			} else if ("mustupgrade".equals(fun)) {
				Preferences.getInstance().setMustUpgrade(this, true);
				socket.close();
			} else {
				// Done before posting, so the picker's session row is already saved when listeners
				// and the notification handle this message on the handler.
				handleBottlePick(jo);

				handler.post(new IncomingMessageRunnable(this, jo, fun));
			}
		} catch (JSONException e) {
			Log.e("MessageService", Log.getStackTraceString(e));
		}
	}

	@Override
	public void onMessageStatus(ReliableSocket socket, JSONObject jo, int status) {
		// Any nonzero status is stored as sended 1, and 0 stays 0; for example, status 2 stores 1.
		// bottle_throw messages also update the thrown bottle's row by bottle_id with the same
		// mapping.
		ChatDatabase.updateMessageSended(this, jo.optString("_id"), status == 0 ? 0 : 1);

		String fun = jo.optString("fun");
		if ("bottle_throw".equals(fun)) {
			String bottle_id = jo.optString("bottle_id");

			ChatDatabase.updateBottleSended(this, bottle_id, status != 0 ? 1 : 0);
		}

		// Listeners hear the result on the handler, after both database updates.
		handler.post(new SendResultRunnable(this, jo, status));
	}

	/**
	 * Returns true only when the message was a bottle_drift and was queued.
	 */
	boolean handleBottleDrift(JSONObject jo) {
		// 接受到的漂流瓶，放置到待返回的列表中，稍后发回
		boolean result = false;
		String fun = jo.optString("fun");
		if ("bottle_drift".equals(fun)) {
			// 超过8个时，最早的瓶子扔回海里
			if (this.bottleDrifts.size() > 8) {
				driftBottle(this, (JSONObject) this.bottleDrifts.remove(0));
			}

			try {
				// The arrival time replaces any drifttime the message carried, so the three-hour
				// limit counts from receipt here.
				jo.remove("drifttime");
				jo.put("drifttime", System.currentTimeMillis());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.bottleDrifts.add(jo);
			result = true;
		}
		return result;
	}

	/**
	 * Only bottle_id is taken from the held bottle. The outgoing message gets a fresh _id and the
	 * current time as ct, and is addressed to "50000". It goes through the running instance's
	 * send, so it is dropped when no socket is open.
	 */
	public static void driftBottle(Context context, JSONObject bottle) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("_id", UUID.randomUUID().toString());
			jo.put("ct", System.currentTimeMillis());
			jo.put("fun", "bottle_drift");
			jo.put("bottle_id", bottle.optString("bottle_id"));
			jo.put("to", "50000");
			getInstance().send(jo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only on bottle_pick messages whose from is "50000". Loading the existing session first
	 * keeps any fields this method does not set. Missing profile fields are written as empty
	 * strings and versionCode as 0, and lut is set to now.
	 */
	void handleBottlePick(JSONObject jo) {
		// 服务器发来的捡瓶消息：更新瓶子，并保存捡瓶人的会话信息
		String fun = jo.optString("fun");
		if ("bottle_pick".equals(fun) && "50000".equals(jo.optString("from"))) {
			try {
				ChatDatabase.updateBottlePicked(this, jo);

				String _id = jo.optString("picked_by");
				String avatar = jo.optString("avatar");
				String name = jo.optString("name");
				String country_code = jo.optString("country_code");
				String address = jo.optString("address");
				Long versionCode = jo.optLong("versionCode");

				JSONObject session = ChatDatabase.getSession(this, _id);
				if (session == null) {
					session = new JSONObject();
				}

				session.put("_id", _id);
				session.put("avatar", avatar);
				session.put("name", name);
				session.put("country_code", country_code);
				session.put("address", address);
				session.put("versionCode", versionCode);
				session.put("lut", System.currentTimeMillis());

				ChatDatabase.saveSession(this, session);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Skips messages without a fun, since optString gives an empty string for a missing key. Every
	 * notification uses id 1, so a new one replaces the one shown. Worked case for the 3000 ms
	 * window: messages at 0 s, 2 s and 4 s each update lastNotifyTime, so only the first plays
	 * sound and vibrates, because each later gap is 2000 ms.
	 */
	final void showNotification(JSONObject jo) {
		long now = System.currentTimeMillis();

		String fun = jo.optString("fun");
		if (fun == null || fun.equals("")) {
			return;
		}
		String title = getResources().getString(2131165214);
		String message = getResources().getString(2131165247);
		if ("bottle_drift".equals(fun)) {
			message = getResources().getString(2131165246);
		} else if ("bottle_pick".equals(fun)) {
			message = getResources().getString(2131165245);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(2130837636).setContentTitle(title).setContentText(message).setAutoCancel(true);
		if (Preferences.getInstance().isMessageSoundEnabled() && now - lastNotifyTime > 3000) {
			builder.setSound(getNotificationSoundUri(this));
		}
		if (now - lastNotifyTime > 3000) {
			// Pattern: no delay, 100 ms vibrate, 100 ms pause.
			builder.setVibrate(new long[]{0, 100, 100});
		}
		builder.setTicker(message);
		// The main screen sits at the bottom of the back stack. For msg and bottle_pick, a chat
		// screen is pushed on top so that Back from the chat leads to it.
		TaskStackBuilder stackBuilder = TaskStackBuilder.from(this);
		Intent messageIntent = new Intent(this, ActivityDriftBottle.class);
		messageIntent.setAction(Intent.ACTION_MAIN);
		messageIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		stackBuilder.addNextIntent(messageIntent);

		if (fun.equals("msg") || fun.equals("bottle_pick")) {
			String currentUserId = Preferences.getInstance().getUserId();
			Intent chatIntent = new Intent(this, ActivityFriendChat.class);
			chatIntent.putExtra("_id", jo.optString("bottle_id"));
			// the server's pick notice comes from 50000 and names the picker
			String from = jo.optString("picked_by", jo.optString("from"));
			String to = jo.optString("to");
			// The other party is whichever of from and to is not the current user, with picked_by
			// standing in for from when present. For example, a from equal to the current user
			// gives to; any other from is used as is.
			chatIntent.putExtra("other_user_id", (currentUserId.equals(from) ? to : from));
			stackBuilder.addNextIntent(chatIntent);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so the tap target follows the latest notification.
		builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
		Notification notification = builder.getNotification();
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(1, notification);

		lastNotifyTime = now;
	}

	/**
	 * Set only after the file is found or copied; it stays null after a failed copy, so the next
	 * call tries again.
	 */
	private static Uri cachedSoundUri;

	/**
	 * Returns the cached file URI. Otherwise it uses driftbottle/audio/gem.mp3 under external
	 * storage, copying the bundled asset of the same relative path there when the file is absent.
	 * It returns null if the copy fails.
	 */
	public static Uri getNotificationSoundUri(Context context) {
		Uri notificationSoundUri = null;
		if (cachedSoundUri != null) {
			notificationSoundUri = cachedSoundUri;
		} else {
			String root = Environment.getExternalStorageDirectory().toString();
			String notification = root + "/driftbottle";
			File file = new File(notification, "audio/gem.mp3");
			if (file.exists()) {
				cachedSoundUri = Uri.fromFile(file);
				notificationSoundUri = cachedSoundUri;
			} else {
				InputStream in = null;
				FileOutputStream out = null;
				try {
					file.getParentFile().mkdirs();
					in = context.getAssets().open("audio/gem.mp3");
					out = new FileOutputStream(file);
					byte[] buff = new byte[1024];
					int read = 0;
					// read returns -1 at end of stream, which ends the loop; each pass writes only
					// the bytes actually read.
					while ((read = in.read(buff)) > 0) {
						out.write(buff, 0, read);
					}
					out.close();
					in.close();
					cachedSoundUri = Uri.fromFile(file);
					notificationSoundUri = cachedSoundUri;
				} catch (IOException e) {
					Log.d("MessageService", Log.getStackTraceString(e));
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return notificationSoundUri;
	}

	/**
	 * Cancels id 1, the only id showNotification posts; does nothing when the service is not
	 * running.
	 */
	public static void cancelNotification() {
		MessageService service = MessageService.getInstance();
		if (service != null) {
			NotificationManager nm = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(1);
		}
	}

	/**
	 * A listener already present by equals is not added twice.
	 */
	public static void addListener(MessageListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public static void removeListener(MessageListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Uploads the last known network fix at once, taken as is without isBetterLocation. It then
	 * asks for network updates at least 3,600,000 ms (one hour) and 1000 m apart. Any exception is
	 * only printed, leaving the service without location updates.
	 */
	private void startLocationUpdates() {
		try {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			Log.e("MessageService", "getLastKnownLocation:" + lastLocation);
			if (lastLocation != null) {
				this.uploadLocation();
			}

			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60 * 60 * 1000, 1000, this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void stopLocationUpdates() {
		try {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			locationManager.removeUpdates(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true when there is no current fix. A fix more than 120000 ms newer is accepted and
	 * one more than 120000 ms older is rejected. In between, accuracy decides, where a larger
	 * getAccuracy value means a worse fix.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean r = true;
		if (currentBestLocation != null) {
			// A new location is always better than no location
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > 120000;
			boolean isSignificantlyOlder = timeDelta < -120000;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
			} else if (isSignificantlyOlder) {
				// If the new location is more than two minutes older, it must be worse
				r = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// The accuracy difference is truncated to int. Worked case: a fix 30 s newer from
				// the same provider, with accuracy 190 against 40, gives delta 150 and is accepted
				// by the third test. With accuracy 250, the delta is 210 > 200, so it is rejected.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
				} else if (isNewer && !isLessAccurate) {
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
				} else {
					r = false;
				}
			}
		}
		return r;
	}

	/**
	 * Null-safe equality; two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.e("MessageService", "onLocationChanged:" + location);
		if (this.isBetterLocation(location, lastLocation)) {
			this.lastLocation = location;
			this.uploadLocation();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Builds a location message for "50000" from lastLocation and sends it through
	 * LocationUploadTask; nothing happens while there is no fix. send overwrites from again later.
	 */
	void uploadLocation() {
		if (this.lastLocation != null) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("_id", UUID.randomUUID().toString());
				jo.put("from", Preferences.getInstance().getUserId());
				jo.put("to", "50000");
				jo.put("fun", "location");
				jo.put("altitude", lastLocation.getAltitude());
				jo.put("latitude", lastLocation.getLatitude());
				jo.put("longitude", lastLocation.getLongitude());
				jo.put("time", lastLocation.getTime());
				jo.put("accuracy", lastLocation.getAccuracy());
				jo.put("bearing", lastLocation.getBearing());
				jo.put("provider", lastLocation.getProvider());
				jo.put("speed", lastLocation.getSpeed());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new LocationUploadTask(this, jo).execute(new Void[0]);
		}
	}
}
