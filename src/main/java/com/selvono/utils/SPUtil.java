/*
 * Reads one value from a named private preferences file and picks the typed getter from the
 * runtime class of the default.
 */
package com.selvono.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 读取指定 SharedPreferences 文件中的值，类型由默认值决定。
 */
public class SPUtil {

	public static Object get(Context context, String fileName, String key, Object def) {
		SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		if (def instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) def);
		} else if (def instanceof Integer) {
			return sp.getInt(key, (Integer) def);
		} else if (def instanceof Long) {
			return sp.getLong(key, (Long) def);
		} else if (def instanceof Float) {
			return sp.getFloat(key, (Float) def);
		}
		// Any other default, including null or a String, reads a string; for example, a missing
		// key with a Double default of 1.5 gives "1.5". A stored value whose type differs from the
		// default makes SharedPreferences throw ClassCastException.
		return sp.getString(key, def == null ? null : def.toString());
	}
}
