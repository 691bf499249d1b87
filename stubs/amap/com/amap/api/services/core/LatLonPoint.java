/*
 * Stand-in for the Gaode (AMap) services SDK class of the same name: a point of the search
 * services. Its text form is "lat,lon".
 */
package com.amap.api.services.core;

/**
 * A latitude/longitude point.
 */
public class LatLonPoint {

	private final double latitude;
	private final double longitude;

	public LatLonPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
