/*
 * Stand-in for the Gaode (AMap) services SDK class of the same name. It searches a small places
 * file instead of Gaode's servers and answers on the main thread with rCode 1000 and the same
 * Query (or 1902 with no result when the file can't be read).
 *
 * The places file is the path in the system property "amap.places.file", else
 * stubs/amap/places.tsv under the working directory (Maven runs the app and its Robolectric tests
 * from the project root), else under the nearest folder above this class's code location that
 * holds stubs/amap. One place a line, tab-separated: title, type, latitude, longitude, province,
 * city, city code, district, district code, business area, address; '#' starts a comment line.
 *
 * A place matches when the keyword (if any) is in its title, address, business area or type; its
 * type is one of the '|'-separated categories (if any); the city (if any) is its city's name (or
 * the start of it), its city code or its district code; and, with a bound, it lies within the
 * bound's radius of the bound's centre. With a distance-sorted bound the nearest come first, else
 * the file's order. The page is pageNum (from 0) of pageSize places.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Place search by keyword, category, city and distance.
 */
public class PoiSearch {

	/** The code of an I/O failure. */
	private static final int CODE_IO_ERROR = 1902;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	/** Searches the places file; the answer comes on the main thread. */
	public void searchPOIAsyn() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ArrayList<PoiItem> found;
				try {
					found = search();
				} catch (IOException e) {
					if (listener != null) {
						listener.onPoiSearched(null, CODE_IO_ERROR);
					}
					return;
				}
				if (listener != null) {
					listener.onPoiSearched(new PoiResult(query, found),
							AMapException.CODE_AMAP_SUCCESS);
				}
			}
		});
	}

	private ArrayList<PoiItem> search() throws IOException {
		List<String> categories = query.categories.isEmpty() ? null
				: Arrays.asList(query.categories.split("\\|"));
		String keyword = query.keyword.trim().toLowerCase();
		String city = query.city.trim();
		final List<PoiItem> matches = new ArrayList<PoiItem>();
		final List<Double> distances = new ArrayList<Double>();
		for (String[] row : readPlaces()) {
			String type = row[1];
			PoiItem item = new PoiItem(row[0], row[10], new LatLonPoint(Double.parseDouble(row[2]),
					Double.parseDouble(row[3])), row[4], row[5], row[6], row[7], row[8], row[9]);
			if (!keyword.isEmpty() && !(item.getTitle() + "\n" + item.getSnippet() + "\n"
					+ item.getBusinessArea() + "\n" + type).toLowerCase().contains(keyword)) {
				continue;
			}
			if (categories != null && !categories.contains(type)) {
				continue;
			}
			if (!city.isEmpty() && !item.getCityName().startsWith(city)
					&& !city.equals(item.getCityCode()) && !city.equals(item.getAdCode())) {
				continue;
			}
			double distance = 0;
			if (bound != null) {
				distance = distance(bound.center, item.getLatLonPoint());
				if (distance > bound.radius) {
					continue;
				}
			}
			matches.add(item);
			distances.add(distance);
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < matches.size(); i++) {
			order.add(i);
		}
		if (bound != null && bound.distanceSort) {
			Collections.sort(order, new Comparator<Integer>() {
				@Override
				public int compare(Integer a, Integer b) {
					return Double.compare(distances.get(a), distances.get(b));
				}
			});
		}
		ArrayList<PoiItem> page = new ArrayList<PoiItem>();
		int from = Math.max(query.pageNum, 0) * query.pageSize;
		for (int i = from; i < order.size() && i < from + query.pageSize; i++) {
			page.add(matches.get(order.get(i)));
		}
		return page;
	}

	/** Great-circle distance in metres. */
	private static double distance(LatLonPoint a, LatLonPoint b) {
		double lat1 = Math.toRadians(a.getLatitude());
		double lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static List<String[]> readPlaces() throws IOException {
		File file = findFile();
		if (file == null) {
			throw new IOException("no places file");
		}
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] row = line.split("\t", -1);
				if (row.length < 11) {
					throw new IOException("bad line in " + file + ": " + line);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private static File findFile() {
		String path = System.getProperty("amap.places.file");
		if (path != null) {
			return new File(path).isFile() ? new File(path) : null;
		}
		File file = new File(System.getProperty("user.dir"), "stubs/amap/places.tsv");
		if (file.isFile()) {
			return file;
		}
		try {
			File dir = new File(PoiSearch.class.getProtectionDomain().getCodeSource()
					.getLocation().toURI());
			for (; dir != null; dir = dir.getParentFile()) {
				file = new File(dir, "stubs/amap/places.tsv");
				if (file.isFile()) {
					return file;
				}
			}
		} catch (Exception e) {
			// no code location: only the working directory is searched
		}
		return null;
	}

	/**
	 * What to search for.
	 */
	public static class Query {

		private final String keyword;
		private final String categories;
		private final String city;
		private int pageSize = 20;
		private int pageNum = 0;

		/**
		 * @param keyword    words to find ("" for any)
		 * @param categories '|'-separated place types ("" for any)
		 * @param city       city name, city code or district code ("" for anywhere)
		 */
		public Query(String keyword, String categories, String city) {
			this.keyword = keyword == null ? "" : keyword;
			this.categories = categories == null ? "" : categories;
			this.city = city == null ? "" : city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Query)) {
				return false;
			}
			Query q = (Query) o;
			return keyword.equals(q.keyword) && categories.equals(q.categories)
					&& city.equals(q.city) && pageSize == q.pageSize && pageNum == q.pageNum;
		}

		@Override
		public int hashCode() {
			return ((keyword.hashCode() * 31 + categories.hashCode()) * 31 + city.hashCode())
					* 31 + pageSize * 7 + pageNum;
		}
	}

	/**
	 * A circle to search in.
	 */
	public static class SearchBound {

		private final LatLonPoint center;
		private final int radius;
		private final boolean distanceSort;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
			this.center = center;
			this.radius = radiusInMeters;
			this.distanceSort = isDistanceSort;
		}
	}

	/**
	 * Receives the answers of a PoiSearch.
	 */
	public interface OnPoiSearchListener {

		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemSearched(PoiItem item, int rCode);
	}
}
