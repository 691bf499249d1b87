/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: what AMap.addPolyline keeps.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A line's points and style.
 */
public class PolylineOptions {

	private final List<LatLng> points = new ArrayList<LatLng>();
	private float width = 10;
	private boolean dottedLine;
	private boolean geodesic;
	private int color = 0xff000000;

	public PolylineOptions() {
	}

	public PolylineOptions add(LatLng... points) {
		this.points.addAll(Arrays.asList(points));
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions setDottedLine(boolean dottedLine) {
		this.dottedLine = dottedLine;
		return this;
	}

	public PolylineOptions geodesic(boolean geodesic) {
		this.geodesic = geodesic;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}
}
