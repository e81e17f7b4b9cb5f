// Stand-in for Google Play services maps (not available here): marker options.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	public LatLng position;
	public String title;
	public String snippet;
	public BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	/** Sets the title. */
	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	/** Sets the snippet. */
	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
