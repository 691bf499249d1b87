/*
 * Stand-in for the Gaode (AMap) services SDK class of the same name: the address GeocodeSearch
 * found for a point, taken from the nearest place of the places file.
 */
package com.amap.api.services.geocoder;

/**
 * An address.
 */
public class RegeocodeAddress {

	private final String formatAddress;
	private final String city;

	RegeocodeAddress(String formatAddress, String city) {
		this.formatAddress = formatAddress;
		this.city = city;
	}

	/** Province, city, district and street in one line. */
	public String getFormatAddress() {
		return formatAddress;
	}

	public String getCity() {
		return city;
	}
}
