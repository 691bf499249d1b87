/*
 * Wraps the private "app_prefs" SharedPreferences file in a lazily created singleton built from
 * the application context. Each put, remove and clear call commit(), so the write finishes before
 * the method returns.
 */
package com.selvono.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvono.AppContext;

/**
 * 应用设置（保存在独立的 SharedPreferences 文件中，不用默认文件，clear 不影响其它设置）。
 */
public class PreferenceUtils {
	private static final String FILE_NAME = "app_prefs";
	private static PreferenceUtils instance;
	private final SharedPreferences mPrefs;

	private PreferenceUtils(Context context) {
		mPrefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * synchronized so two threads calling it first cannot create two instances over the same file.
	 */
	public static synchronized PreferenceUtils getInstance() {
		if (instance == null) {
			instance = new PreferenceUtils(AppContext.getInstance());
		}
		return instance;
	}

	public String getString(String key, String def) {
		return mPrefs.getString(key, def);
	}

	public void putString(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key, boolean def) {
		return mPrefs.getBoolean(key, def);
	}

	public void putBoolen(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public int getInt(String key, int def) {
		return mPrefs.getInt(key, def);
	}

	public void putInt(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	public boolean isContains(String key) {
		return mPrefs.contains(key);
	}

	public void remove(String key) {
		mPrefs.edit().remove(key).commit();
	}

	public void clear() {
		// Empties only "app_prefs"; other preference files are left as they are.
		mPrefs.edit().clear().commit();
	}
}
