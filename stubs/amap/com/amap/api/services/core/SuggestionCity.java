/*
 * Stand-in for the Gaode (AMap) services SDK class of the same name. Here only the element type of
 * PoiResult.getSearchSuggestionCitys(), which the stand-in search leaves empty.
 */
package com.amap.api.services.core;

/**
 * A city suggested when a keyword search finds nothing.
 */
public class SuggestionCity {
}
