/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: a marker's icon.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * An icon bitmap.
 */
public class BitmapDescriptor {

	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** The icon, or null when none was given (the map then draws a plain pin). */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
