/*
 * Keeps the app's user settings and session data in one private SharedPreferences file named DATA,
 * reached through a single lazily created instance. The file is opened on first use through the
 * application context, so callers need no Context of their own. Each setter writes one key and
 * commits it synchronously, and getters fall back to fixed defaults when a key is missing. It also
 * keeps a per-version upgrade flag and a daily free count.
 */
package com.kd128.driftbottle.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.kd128.driftbottle.DriftBottleApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Preferences {
	private static Preferences instance;

	private SharedPreferences prefs;

	/**
	 * Dates are formatted in the device's default time zone, so the free count resets at local
	 * midnight.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public static Preferences getInstance() {
		// Created on the first call, without locking.
		if (instance == null)
			instance = new Preferences();
		return instance;
	}

	private Preferences() {

	}

	public SharedPreferences getPrefs() {
		// Opened once and cached for every later call.
		if (prefs == null) {
			prefs = DriftBottleApplication.getInstance().getApplicationContext()
					.getSharedPreferences("DATA", Context.MODE_PRIVATE);
		}
		return prefs;
	}

	public boolean isMusicEnabled() {
		// Both sound switches default to on when they were never saved.
		return getPrefs().getBoolean("chkMusic", true);
	}

	public void setMusicEnabled(Boolean enabled) {
		getPrefs().edit().putBoolean("chkMusic", enabled).commit();
	}

	public boolean isMessageSoundEnabled() {
		return getPrefs().getBoolean("chkMessageSound", true);
	}

	public void setMessageSoundEnabled(Boolean enabled) {
		getPrefs().edit().putBoolean("chkMessageSound", enabled).commit();
	}

	public String getSessionId() {
		return getPrefs().getString("session_id", null);
	}

	public void setSessionId(String id) {
		getPrefs().edit().putString("session_id", id).commit();
	}

	public String getUserId() {
		String s = null;
		// Any exception while reading is swallowed and becomes null, the same result as a user id
		// that was never saved.
		try {
			s = getPrefs().getString("user_id", null);
		} catch (Exception ex) {
		}
		return s;
	}

	public void setUserId(String id) {
		getPrefs().edit().putString("user_id", id).commit();
	}

	public String getAvatar() {
		return getPrefs().getString("avatar", null);
	}

	public void setAvatar(String pic) {
		getPrefs().edit().putString("avatar", pic).commit();
	}

	public String getName() {
		return getPrefs().getString("name", null);
	}

	public void setName(String name) {
		getPrefs().edit().putString("name", name).commit();
	}

	public String getEmail() {
		return getPrefs().getString("email", null);
	}

	public void setEmail(String email) {
		getPrefs().edit().putString("email", email).commit();
	}

	public void setLatitude(float lat) {
		getPrefs().edit().putFloat("latitude", lat).commit();
	}

	public void setLongitude(float lon) {
		getPrefs().edit().putFloat("longitude", lon).commit();
	}

	public void setMustUpgrade(Context context, boolean v) {
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The key joins the package name, the version code and mustUpgrade, so package
			// com.example.app at version 12 gives com.example.app12mustUpgrade. A flag saved under
			// one version is therefore a different key under the next. If the package lookup
			// fails, the plain mustUpgrade key is used instead.
			getPrefs().edit().putBoolean(pi.packageName + pi.versionCode + "mustUpgrade", v).commit();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			getPrefs().edit().putBoolean("mustUpgrade", v).commit();
		}
	}
	
	public boolean isLoggedIn(Context context) {
		// Defaults to false when never set.
		return getPrefs().getBoolean("HasLogin", false);
	}
	
	public void setLoggedIn(Context context, boolean v) {
		getPrefs().edit().putBoolean("HasLogin", v).commit();
	}

	public int getMoney() {
		return getPrefs().getInt("mymoney", 0);
	}
	public void setMoney(int v) {
		getPrefs().edit().putInt("mymoney", v).commit();
	}
	
	/**
	 * Returns the count before this call and stores one less. The stored date defaults to empty,
	 * so the first call ever, or the first on a new day, records today's date, stores 9 and
	 * returns 10. The next call that day returns 9 and stores 8.
	 */
	public int consumeFreeCount(){
		int count=10;
		String thedate=dateFormat.format(new Date());
		if(thedate.equals(getPrefs().getString("thefreedate", ""))){
			count=getPrefs().getInt("TodayFreeCount", 0);
			getPrefs().edit().putInt("TodayFreeCount", count-1).commit();
		}else{
			getPrefs().edit().putString("thefreedate", thedate).commit();
			getPrefs().edit().putInt("TodayFreeCount", count-1).commit();
		}
		return count;
	}
}
