/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: where the map's camera looks,
 * as reported to AMap.OnCameraChangeListener.
 */
package com.amap.api.maps.model;

/**
 * The camera's centre.
 */
public class CameraPosition {

	public final LatLng target;

	/** Made by the stand-in's AMap. */
	public CameraPosition(LatLng target) {
		this.target = target;
	}
}
