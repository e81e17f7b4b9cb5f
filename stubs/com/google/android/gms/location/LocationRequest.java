// Stand-in for Google Play services (not available here): a location request.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	long interval = 3600000;
	long fastestInterval = 600000;
	int priority = 102;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/** Sets the interval. */
	public LocationRequest setInterval(long millis) {
		// Unlike Play services, negative intervals are accepted without throwing.
		interval = millis;
		return this;
	}

	/** Sets the fastest interval. */
	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	/** Sets the priority. */
	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
