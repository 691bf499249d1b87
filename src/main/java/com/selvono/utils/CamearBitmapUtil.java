package com.selvono.utils;

import android.content.Context;
import android.net.Uri;

/**
 * 相册、相机返回的 Uri 转为文件路径。
 */
public class CamearBitmapUtil {

	/** content Uri 的 _data 列 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return FilePathUtils.getDataColumn(context, uri, null, null);
	}

	/** 文档 Uri（KitKat 起）的路径 */
	public static String getPath(Context context, Uri uri) {
		return FilePathUtils.getPath(context, uri);
	}
}
