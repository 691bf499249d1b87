/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: a point on the map. Its text form
 * is "lat,lng", the same for equal points.
 */
package com.amap.api.maps.model;

/**
 * A latitude/longitude point.
 */
public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
