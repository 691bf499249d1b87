/*
 * Produces the two time texts: a 17-digit millisecond stamp for file names and yyyy-MM-dd HH:mm:ss
 * for messages; parsing is handed to DatePatternUtils.
 */
package com.selvono.im.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间文本工具（utils.DateUtil 继承本类）。
 */
public class DateUtil {

	/** 当前时间，可作文件名（精确到毫秒） */
	public static String CurTime2Str() {
		// A new formatter per call means no SimpleDateFormat instance is shared between threads.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(new Date());
	}

	/** 解析 yyyy-MM-dd HH:mm:ss，失败时为当前时间 */
	public static Date str2Date(String time) {
		return DatePatternUtils.parseDate(time);
	}

	/** 消息时间文本 yyyy-MM-dd HH:mm:ss */
	public static String date2Str(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
	}
}
