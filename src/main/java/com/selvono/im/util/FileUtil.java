/*
 * Derives display text from a name, a byte count or a file: the suffix, a size with its unit, and
 * the last-modified day.
 */
package com.selvono.im.util;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文件信息：后缀、大小文字、修改日期
 */
public class FileUtil {

    /**
     * 最后一个 '.' 之后的部分；没有 '.' 或为 null 时返回 ""
     */
    public static String getFileSuffix(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // e.g. "a.tar.gz" gives "gz"; "name." gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * 字节数转为 B/K/M/G 文字
     */
    public static String getFileSize(long bytes) {
        DecimalFormat df = new DecimalFormat("#0.00");
        // Below 1024 the size is an integer with B, e.g. 1023 gives "1023B"; above that it has two
        // decimals, e.g. 1536 gives "1.50K" and 1048576 gives "1.00M".
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024L * 1024) {
            return df.format(bytes / 1024.0) + "K";
        } else if (bytes < 1024L * 1024 * 1024) {
            return df.format(bytes / (1024.0 * 1024)) + "M";
        }
        return df.format(bytes / (1024.0 * 1024 * 1024)) + "G";
    }

    /**
     * 最后修改日期 yyyy-MM-dd；文件为 null 或不存在时返回 ""
     */
    public static String getFileTime(File file) {
        if (file == null || !file.exists()) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(file.lastModified()));
    }
}
