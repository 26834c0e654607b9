// Stand-in for Google Play services' ConnectionResult (not served by any registry here):
// only the result codes that the app and GooglePlayServicesUtil use.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
