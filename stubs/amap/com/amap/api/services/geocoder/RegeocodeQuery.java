/*
 * Stand-in for the Gaode (AMap) services SDK class of the same name: the point that
 * GeocodeSearch.getFromLocationAsyn gives an address for.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * A point-to-address question.
 */
public class RegeocodeQuery {

	final LatLonPoint point;
	final float radius;
	final String latLonType;

	/**
	 * @param point      the point
	 * @param radius     metres around it (kept; the stand-in answers with the nearest place)
	 * @param latLonType coordinate system, "autonavi" (kept)
	 */
	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
		this.radius = radius;
		this.latLonType = latLonType;
	}
}
