/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: what AMap.addCircle keeps.
 */
package com.amap.api.maps.model;

/**
 * A circle's centre, radius and colours.
 */
public class CircleOptions {

	private LatLng center;
	private double radius;
	private int strokeColor = 0xff000000;
	private int fillColor;
	private float strokeWidth = 10;

	public CircleOptions() {
	}

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	/** In metres. */
	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	public CircleOptions fillColor(int color) {
		this.fillColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}
}
