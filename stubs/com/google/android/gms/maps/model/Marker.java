// Stand-in for Google Play services maps (not available here): a marker on the map.
package com.google.android.gms.maps.model;

public class Marker {
	public final MarkerOptions options;
	public boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	/** Shows the info window. */
	public void showInfoWindow() {
		infoWindowShown = true;
	}
}
