/*
 * Stand-in for the Gaode (AMap) map SDK interface of the same name: the screen's location provider
 * for the map's my-location layer. AMap calls activate() when the layer is on and the map shown,
 * and the screen hands its fixes to the listener it got.
 */
package com.amap.api.maps;

import android.location.Location;

/**
 * Supplies the map's own position.
 */
public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	/**
	 * Takes the position the map shows as its own.
	 */
	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
