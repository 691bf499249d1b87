/*
 * Stand-in for the Gaode (AMap) services SDK class of the same name: the search error with its
 * message, and the success code that PoiSearch and GeocodeSearch answer with.
 */
package com.amap.api.services.core;

/**
 * An error of the search services.
 */
public class AMapException extends Exception {

	/** The result code of a search that succeeded. */
	public static final int CODE_AMAP_SUCCESS = 1000;

	public AMapException(String message) {
		super(message);
	}
}
