// Stand-in for Google Play services maps (not available here): a position, fields under their shipped names.
package com.google.android.gms.maps.model;

public class LatLng {
	/** Latitude. */
	public final double b;
	/** Longitude. */
	public final double c;

	public LatLng(double latitude, double longitude) {
		b = latitude;
		c = longitude;
	}
}
