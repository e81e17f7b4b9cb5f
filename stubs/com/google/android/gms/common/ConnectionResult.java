// Stand-in for Google Play services (not available here): the result of a failed connection.
package com.google.android.gms.common;

/**
 * Empty here, unlike Play services, whose result carries an error code.
 */
public class ConnectionResult {
}
