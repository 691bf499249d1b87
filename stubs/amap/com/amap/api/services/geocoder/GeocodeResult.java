/*
 * Stand-in for the Gaode (AMap) services SDK class of the same name. Here only the parameter type
 * of GeocodeSearch.OnGeocodeSearchListener.onGeocodeSearched; the stand-in does no forward
 * geocoding.
 */
package com.amap.api.services.geocoder;

/**
 * The answer to an address-to-point search.
 */
public class GeocodeResult {
}
