/*
 * Debounces taps with a single timestamp shared by all callers.
 */
package com.selvono.utils;

/**
 * 通用工具：防止重复点击。
 */
public class CommonUtils {
	private static long lastClickTime;

	/** 距上次调用不足 800 毫秒时返回 true */
	public static synchronized boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		long delta = now - lastClickTime;
		// A negative delta, after the clock moves back, counts as a new tap. For calls at 1000 and
		// 1500 ms the second returns true and the stored time stays 1000.
		if (delta >= 0 && delta < 800) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
}
