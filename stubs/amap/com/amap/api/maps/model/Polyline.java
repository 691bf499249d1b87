/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: a line that AMap keeps (it draws
 * none).
 */
package com.amap.api.maps.model;

import java.util.List;

/**
 * A line on the map.
 */
public class Polyline {

	private final PolylineOptions options;
	private final List<Object> overlays;

	/** Made by the stand-in's AMap, which keeps it in overlays. */
	public Polyline(PolylineOptions options, List<Object> overlays) {
		this.options = options;
		this.overlays = overlays;
	}

	public void remove() {
		overlays.remove(this);
	}
}
