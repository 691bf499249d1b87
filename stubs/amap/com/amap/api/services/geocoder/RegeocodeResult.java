/*
 * Stand-in for the Gaode (AMap) services SDK class of the same name: the answer of
 * GeocodeSearch.getFromLocationAsyn.
 */
package com.amap.api.services.geocoder;

/**
 * The answer to a point-to-address search.
 */
public class RegeocodeResult {

	private final RegeocodeAddress address;

	RegeocodeResult(RegeocodeAddress address) {
		this.address = address;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return address;
	}
}
