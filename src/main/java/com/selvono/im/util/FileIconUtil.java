/*
 * Maps lowercase file suffixes to file-type icons in a map filled once in the private constructor.
 * getInstance creates the single instance lazily, and getFileIcon lowercases the key and falls
 * back to a generic icon.
 */
package com.selvono.im.util;

import com.panda.safe.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 按文件后缀给出文件类型图标
 */
public class FileIconUtil {

    private static FileIconUtil sInstance;
    private final Map<String, Integer> mIcons = new HashMap<String, Integer>();

    private FileIconUtil() {
        // No suffix appears in two groups, so no put overwrites another; a suffix listed twice
        // would keep the last icon.
        put(R.drawable.ic_file_type_doc, "doc", "docx", "wps", "rtf");
        put(R.drawable.ic_file_type_xls, "xls", "xlsx", "et", "csv");
        put(R.drawable.ic_file_type_ppt, "ppt", "pptx", "dps");
        put(R.drawable.ic_file_type_pdf, "pdf");
        put(R.drawable.ic_file_type_txt, "txt", "log", "xml", "json", "html", "htm");
        put(R.drawable.ic_file_type_zip, "zip", "rar", "7z", "tar", "gz", "apk");
        put(R.drawable.ic_file_type_img, "jpg", "jpeg", "png", "gif", "bmp", "webp");
        put(R.drawable.ic_file_type_audio, "mp3", "amr", "wav", "aac", "m4a", "ogg");
        put(R.drawable.ic_file_type_video, "mp4", "3gp", "avi", "mkv", "mov", "rmvb", "flv", "wmv");
    }

    private void put(int icon, String... suffixes) {
        for (String s : suffixes) {
            mIcons.put(s, icon);
        }
    }

    public static synchronized FileIconUtil getInstance() {
        if (sInstance == null) {
            sInstance = new FileIconUtil();
        }
        return sInstance;
    }

    /**
     * 后缀不区分大小写；未知后缀（含 null）返回通用文件图标
     */
    public int getFileIcon(String suffix) {
        // Locale.US keeps lowercasing independent of the device language, so "PDF" and "Pdf" both
        // match "pdf"; "tar.gz" is not a key and gets the other icon.
        Integer icon = suffix == null ? null : mIcons.get(suffix.toLowerCase(Locale.US));
        return icon != null ? icon : R.drawable.ic_file_type_other;
    }
}
