/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: a circle that AMap keeps (it draws
 * none).
 */
package com.amap.api.maps.model;

/**
 * A circle on the map.
 */
public class Circle {

	private final CircleOptions options;

	/** Made by the stand-in's AMap. */
	public Circle(CircleOptions options) {
		this.options = options;
	}

	public void setFillColor(int color) {
		options.fillColor(color);
	}
}
