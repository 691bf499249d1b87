/*
 * Stand-in for the Gaode (AMap) location SDK class of the same name. It plays the device: each
 * requestLocationUpdates reads the device's position from a small settings file and delivers one
 * AMapLocation to the listener on the main thread, with the address of the nearest place found by
 * PoiSearch in the places file (see PoiSearch). removeUpdates and destory stop delivery; a proxy
 * may be asked again after destory.
 *
 * The settings file is the path in the system property "amap.location.file", else
 * stubs/amap/location.properties under the working directory (Maven runs the app and its
 * Robolectric tests from the project root), else under the nearest folder above this class's
 * code location that holds stubs/amap. Keys: latitude, longitude (degrees, GCJ-02 as the SDK
 * reports), accuracy (metres), enabled (false: the device has no fix, null is delivered).
 * The file is read at each request, so a change takes effect at the next request.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The location service: reports the device's fix to its listeners.
 */
public class LocationManagerProxy {

	/** Places farther than this from the fix give it no address. */
	private static final int ADDRESS_RADIUS = 50000;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();
	private boolean gpsEnable = true;

	private LocationManagerProxy(Context context) {
		this.context = context;
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** Kept only: the fix comes from the settings file whatever the provider. */
	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	/**
	 * Delivers one fix to the listener on the main thread, unless it is removed first.
	 */
	public void requestLocationUpdates(final String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				locate(provider, listener);
			}
		});
	}

	public void removeUpdates(AMapLocationListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void destory() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	private void locate(String provider, final AMapLocationListener listener) {
		Properties fix = readFix();
		if (fix == null || "false".equalsIgnoreCase(fix.getProperty("enabled", "true").trim())) {
			deliver(listener, null);
			return;
		}
		final AMapLocation location = new AMapLocation(provider);
		location.setLatitude(Double.parseDouble(fix.getProperty("latitude").trim()));
		location.setLongitude(Double.parseDouble(fix.getProperty("longitude").trim()));
		location.setAccuracy(Float.parseFloat(fix.getProperty("accuracy", "30").trim()));
		location.setTime(System.currentTimeMillis());

		// The address is that of the nearest place, as a reverse geocode would give it.
		final PoiSearch.Query query = new PoiSearch.Query("", "", "");
		query.setPageSize(1);
		query.setPageNum(0);
		PoiSearch search = new PoiSearch(context, query);
		search.setBound(new PoiSearch.SearchBound(new LatLonPoint(location.getLatitude(),
				location.getLongitude()), ADDRESS_RADIUS, true));
		search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
			@Override
			public void onPoiSearched(PoiResult result, int rCode) {
				Bundle extras = new Bundle();
				if (result != null && !result.getPois().isEmpty()) {
					PoiItem near = result.getPois().get(0);
					location.province = near.getProvinceName();
					location.city = near.getCityName();
					location.district = near.getAdName();
					location.street = near.getSnippet();
					location.adCode = near.getAdCode();
					location.cityCode = near.getCityCode();
					location.address = location.province + location.city + location.district
							+ location.street + "靠近" + near.getTitle();
					extras.putString("citycode", location.cityCode);
					extras.putString("desc", location.province + " " + location.city + " "
							+ location.district + " " + location.street + " 靠近" + near.getTitle());
				}
				location.setExtras(extras);
				deliver(listener, location);
			}

			@Override
			public void onPoiItemSearched(PoiItem item, int rCode) {
			}
		});
		search.searchPOIAsyn();
	}

	private void deliver(AMapLocationListener listener, AMapLocation location) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				return;
			}
		}
		listener.onLocationChanged(location);
	}

	/** The settings file's keys, or null when there is none. */
	private static Properties readFix() {
		File file = findFile("amap.location.file", "location.properties");
		if (file == null) {
			return null;
		}
		Properties properties = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			properties.load(in);
		} catch (Exception e) {
			return null;
		}
		return properties.getProperty("latitude") == null ? null : properties;
	}

	private static File findFile(String property, String name) {
		String path = System.getProperty(property);
		if (path != null) {
			return new File(path).isFile() ? new File(path) : null;
		}
		File file = new File(System.getProperty("user.dir"), "stubs/amap/" + name);
		if (file.isFile()) {
			return file;
		}
		try {
			File dir = new File(LocationManagerProxy.class.getProtectionDomain().getCodeSource()
					.getLocation().toURI());
			for (; dir != null; dir = dir.getParentFile()) {
				file = new File(dir, "stubs/amap/" + name);
				if (file.isFile()) {
					return file;
				}
			}
		} catch (Exception e) {
			// no code location: only the working directory is searched
		}
		return null;
	}
}
