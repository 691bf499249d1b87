/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: what AMap.addMarker puts on the
 * map.
 */
package com.amap.api.maps.model;

/**
 * A marker's position, texts and icon.
 */
public class MarkerOptions {

	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;
	private int infoWindowOffsetX;
	private int infoWindowOffsetY;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/** Kept: the stand-in shows no info windows. */
	public MarkerOptions setInfoWindowOffset(int offsetX, int offsetY) {
		this.infoWindowOffsetX = offsetX;
		this.infoWindowOffsetY = offsetY;
		return this;
	}

	/** Read by the stand-in's AMap. */
	public LatLng getPosition() {
		return position;
	}

	/** Read by the stand-in's AMap. */
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
