/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: makes camera moves.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

/**
 * Makes CameraUpdates.
 */
public class CameraUpdateFactory {

	public static CameraUpdate changeLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}
}
