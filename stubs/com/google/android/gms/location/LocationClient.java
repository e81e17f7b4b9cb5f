// Stand-in for Google Play services (not available here): a location client over Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.c;
import com.google.android.gms.common.d;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private final LocationManager manager;
	private final c callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private android.location.LocationListener updates;
	private boolean connected;

	public LocationClient(Context context, c callbacks, d failedListener) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	/** Connects, then calls back. */
	public void b() {
		connected = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connected)
					callbacks.a(null);
			}
		});
	}

	/** Disconnects and stops the updates. */
	public void c() {
		connected = false;
		if (updates != null)
			manager.removeUpdates(updates);
		updates = null;
	}

	/** Whether it is connected. */
	public boolean d() {
		return connected;
	}

	/** The last known location. */
	public Location a() {
		for (String provider : PROVIDERS) {
			Location location = manager.getAllProviders().contains(provider)
					? manager.getLastKnownLocation(provider) : null;
			if (location != null)
				return location;
		}
		return null;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		if (updates != null)
			manager.removeUpdates(updates);
		updates = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		for (String provider : PROVIDERS) {
			if (manager.getAllProviders().contains(provider))
				manager.requestLocationUpdates(provider, request.interval, 0, updates, Looper.getMainLooper());
		}
	}
}
