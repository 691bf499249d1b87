/*
 * Stand-in for the Gaode (AMap) services SDK class of the same name: one page of the places that
 * PoiSearch found for its Query.
 */
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a PoiSearch.
 */
public class PoiResult {

	private final PoiSearch.Query query;
	private final ArrayList<PoiItem> pois;

	PoiResult(PoiSearch.Query query, ArrayList<PoiItem> pois) {
		this.query = query;
		this.pois = pois;
	}

	public ArrayList<PoiItem> getPois() {
		return pois;
	}

	/** The query searched for (the same object). */
	public PoiSearch.Query getQuery() {
		return query;
	}

	/** Always empty here: the places file names no other cities to suggest. */
	public List<SuggestionCity> getSearchSuggestionCitys() {
		return new ArrayList<SuggestionCity>();
	}
}
