/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: makes marker icons from bitmaps.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * Makes BitmapDescriptors.
 */
public class BitmapDescriptorFactory {

	/**
	 * An icon holding a copy of the bitmap (callers pass a view's drawing cache, which the view
	 * may reuse); null gives an icon without bitmap.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return new BitmapDescriptor(null);
		}
		Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
		return new BitmapDescriptor(bitmap.copy(config, false));
	}
}
