// Stand-in for Google Play services (not available here): the connection-failed listener, under its shipped name.
package com.google.android.gms.common;

public interface d {
	void a(ConnectionResult result);
}
