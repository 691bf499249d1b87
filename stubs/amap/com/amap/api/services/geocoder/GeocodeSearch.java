/*
 * Stand-in for the Gaode (AMap) services SDK class of the same name. Reverse geocoding gives the
 * address of the place nearest the point (within 50 km) in the places file that PoiSearch
 * searches (stubs/amap/places.tsv), and answers on the main thread with rCode 1000; with no place
 * that near, the address is empty. A place file that can't be read gives PoiSearch's error code.
 */
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

/**
 * Point-to-address search.
 */
public class GeocodeSearch {

	/** Places farther than this from the point give it no address. */
	private static final int ADDRESS_RADIUS = 50000;

	private final Context context;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/** Finds the address of the query's point; the answer comes on the main thread. */
	public void getFromLocationAsyn(RegeocodeQuery query) {
		PoiSearch.Query nearest = new PoiSearch.Query("", "", "");
		nearest.setPageSize(1);
		nearest.setPageNum(0);
		PoiSearch search = new PoiSearch(context, nearest);
		search.setBound(new PoiSearch.SearchBound(query.point, ADDRESS_RADIUS, true));
		search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
			@Override
			public void onPoiSearched(PoiResult result, int rCode) {
				if (listener == null) {
					return;
				}
				if (result == null) {
					listener.onRegeocodeSearched(null, rCode);
					return;
				}
				RegeocodeAddress address = new RegeocodeAddress("", "");
				if (!result.getPois().isEmpty()) {
					PoiItem near = result.getPois().get(0);
					address = new RegeocodeAddress(near.getProvinceName() + near.getCityName()
							+ near.getAdName() + near.getSnippet(), near.getCityName());
				}
				listener.onRegeocodeSearched(new RegeocodeResult(address), rCode);
			}

			@Override
			public void onPoiItemSearched(PoiItem item, int rCode) {
			}
		});
		search.searchPOIAsyn();
	}

	/**
	 * Receives the answers of a GeocodeSearch.
	 */
	public interface OnGeocodeSearchListener {

		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}
}
