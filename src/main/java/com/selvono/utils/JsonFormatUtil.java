/*
 * Pretty-prints text that starts with { or [ using a four-space indent. Text that fails to parse,
 * or starts with anything else, is returned unchanged, and null stays null.
 */
package com.selvono.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 文本格式化（缩进）；不是 JSON 的文本原样返回。
 */
public class JsonFormatUtil {

	public static String formatJson(String text) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		try {
			if (t.startsWith("{")) {
				return new JSONObject(t).toString(4);
			}
			if (t.startsWith("[")) {
				return new JSONArray(t).toString(4);
			}
		} catch (Exception e) {
			// 不是 JSON
		}
		// Returns the original text, not the trimmed copy.
		return text;
	}
}
