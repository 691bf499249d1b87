/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: a camera move for
 * AMap.moveCamera/animateCamera.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

/**
 * A new centre and/or zoom level.
 */
public class CameraUpdate {

	/** The new centre, or null to keep it. */
	final LatLng target;
	/** The new zoom level, or NaN to keep it. */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
