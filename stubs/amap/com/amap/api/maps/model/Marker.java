/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: a marker that AMap keeps and
 * draws, carrying the caller's object; taps on it go to AMap.OnMarkerClickListener.
 */
package com.amap.api.maps.model;

import android.view.View;

import java.util.List;

/**
 * A marker on the map.
 */
public class Marker {

	private final MarkerOptions options;
	private final List<Object> overlays;
	private final View mapView;
	private Object object;

	/** Made by the stand-in's AMap, which keeps it in overlays and draws it in mapView. */
	public Marker(MarkerOptions options, List<Object> overlays, View mapView) {
		this.options = options;
		this.overlays = overlays;
		this.mapView = mapView;
	}

	/** Read by the stand-in's AMap. */
	public MarkerOptions getOptions() {
		return options;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	/** Nothing to hide: the stand-in shows no info windows. */
	public void hideInfoWindow() {
	}

	public void remove() {
		overlays.remove(this);
		mapView.invalidate();
	}
}
