/*
 * Stand-in for the Gaode (AMap) location SDK interface of the same name: the listener that
 * LocationManagerProxy calls, on the main thread, with each AMapLocation fix.
 */
package com.amap.api.location;

import android.location.LocationListener;

/**
 * Receives the fixes of a LocationManagerProxy.
 */
public interface AMapLocationListener extends LocationListener {

	/** A fix, or null when the device has none. */
	void onLocationChanged(AMapLocation location);
}
