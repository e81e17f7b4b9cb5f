// Stand-in for Google Play services (not available here): a location client over Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private final LocationManager manager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private android.location.LocationListener updates;
	private boolean connected;

	/**
	 * The failure listener is ignored, so onConnectionFailed never fires here, unlike Play
	 * services, which reports a failed connection through it.
	 */
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	/** Connects, then calls back. */
	public void connect() {
		connected = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connected)
					callbacks.onConnected(null);
			}
		});
	}

	/** Disconnects and stops the updates. */
	public void disconnect() {
		connected = false;
		if (updates != null)
			manager.removeUpdates(updates);
		updates = null;
	}

	/** Whether it is connected. */
	public boolean isConnected() {
		return connected;
	}

	/** The last known location. */
	public Location getLastLocation() {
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
