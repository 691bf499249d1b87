/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: where the map's camera looks,
 * as reported to AMap.OnCameraChangeListener.
 */
package com.amap.api.maps.model;

/**
 * The camera's centre and zoom level.
 */
public class CameraPosition {

	public final LatLng target;
	public final float zoom;

	/** Made by the stand-in's AMap. */
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
