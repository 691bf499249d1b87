/*
 * Stand-in for the Gaode (AMap) location SDK class of the same name. Here it only names the
 * network provider that LocationManagerProxy.requestLocationUpdates is asked for.
 */
package com.amap.api.location;

/**
 * Provider names of the location SDK.
 */
public class LocationProviderProxy {

	/** The network ("lbs") provider. */
	public static final String AMapNetwork = "lbs";
}
