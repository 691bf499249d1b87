/*
 * Adds an icon lookup by file name on top of the shared FilePathUtils.
 */
package com.selvono.im.util;

/**
 * 同 {@link com.selvono.net.FilePathUtils}（IM 调用者使用的名字），另有按文件名取图标。
 */
public class FilePathUtils extends com.selvono.net.FilePathUtils {

	/** 按扩展名取文件图标 */
	public static int getFileIcon(String fileName) {
		// The text after the last '.' is the suffix, e.g. "a.b.PNG" gives "PNG"; a name without a
		// dot is looked up whole.
		return FileIconUtil.getInstance().getFileIcon(fileName.substring(fileName.lastIndexOf('.') + 1));
	}
}
