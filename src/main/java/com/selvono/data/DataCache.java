/*
 * Process-wide key-value cache shared through one singleton; callers cast values themselves.
 */
package com.selvono.data;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内的数据缓存（键值对，值由调用者转换类型）。
 */
public class DataCache {
	private static final DataCache instance = new DataCache();
	private final ConcurrentHashMap<String, Object> mMap = new ConcurrentHashMap<String, Object>();

	public static DataCache getInstance() {
		return instance;
	}

	public Object get(String key) {
		return key == null ? null : mMap.get(key);
	}

	public void put(String key, Object value) {
		if (key == null) {
			return;
		}
		// ConcurrentHashMap rejects null values, so put(key, null) acts as remove; null keys are
		// ignored.
		if (value == null) {
			mMap.remove(key);
		} else {
			mMap.put(key, value);
		}
	}

	public void remove(String key) {
		if (key != null) {
			mMap.remove(key);
		}
	}

	public void clear() {
		mMap.clear();
	}
}
