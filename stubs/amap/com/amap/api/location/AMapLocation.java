/*
 * Stand-in for the Gaode (AMap) location SDK class of the same name. Here it is an
 * android.location.Location filled by LocationManagerProxy from the device position set in
 * stubs/amap/location.properties, with the address of the nearest place in
 * stubs/amap/places.tsv and the extras "citycode" and "desc".
 */
package com.amap.api.location;

import android.location.Location;

/**
 * A location fix with its address.
 */
public class AMapLocation extends Location {

	String address = "";
	String province = "";
	String city = "";
	String district = "";
	String street = "";
	String adCode = "";
	String cityCode = "";

	AMapLocation(String provider) {
		super(provider);
	}

	public String getAddress() {
		return address;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getAdCode() {
		return adCode;
	}

	public String getCityCode() {
		return cityCode;
	}
}
