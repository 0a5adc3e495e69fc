// Stand-in for Google Play services (not its code): the result codes that GooglePlayServicesUtil's
// stand-in returns.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
