/*
 * Resolves and creates the app's working folders under external app storage, or internal storage
 * when that is unavailable, and adds file helpers. Each path getter passes a fixed subfolder name
 * to dir, which builds it under root and creates it on first use. Separate static helpers list
 * storage roots for a file picker, turn a picked Uri into a file path through content queries,
 * empty the cached files, and open a file in another app.
 */
package com.selvono.net;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.selvono.AppContext;
import com.selvono.utils.ToastUtil;
import com.panda.safe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用的文件目录：H5 解压包、下载文件、图片、日志、语音、网页缓存。目录在取用时创建。
 * 其它包中的同名类（utils、im.util、im.other、im.network.utils）都继承本类。
 */
public class FilePathUtils {
	/**
	 * Lazily created shared instance; the getters keep no state of their own.
	 */
	private static FilePathUtils instance;

	public static FilePathUtils getInstance() {
		if (instance == null) {
			instance = new FilePathUtils();
		}
		return instance;
	}

	/**
	 * The context argument is ignored; folders always come from the application context.
	 */
	public static FilePathUtils getIntance(Context context) {
		return getInstance();
	}

	/** 应用文件的根目录 */
	private static File root() {
		Context ctx = AppContext.getInstance();
		// getExternalFilesDir returns null when shared storage is unavailable, so the internal
		// files folder is used instead; the chosen root can therefore differ between calls.
		File dir = ctx.getExternalFilesDir(null);
		if (dir == null) {
			dir = ctx.getFilesDir();
		}
		return dir;
	}

	private static String dir(String name) {
		File f = new File(root(), name);
		if (!f.exists()) {
			f.mkdirs();
		}
		return f.getAbsolutePath();
	}

	/** H5 资源包解压目录 */
	public String getDefaultUnzipFile() {
		return dir("unzip");
	}

	/** 下载文件目录 */
	public static String getDefaultFilePath() {
		return dir("file");
	}

	public static String getDefaultFilePath(Context context) {
		return getDefaultFilePath();
	}

	/** 拍照、裁剪图片目录 */
	public String getDefaultImagePath() {
		return dir("image");
	}

	/** 聊天图片（压缩后）目录 */
	public String getDefaultImageFilePath() {
		return dir("chatimage");
	}

	/** 语音目录 */
	public String getDefaultRecordPath() {
		return dir("record");
	}

	/** 网页缓存目录 */
	public String getWebCacheFilePath() {
		return dir("webcache");
	}

	/** 崩溃日志目录 */
	public static String getDefaultLogPath() {
		return dir("log");
	}

	/** 删除应用缓存的全部文件和目录 */
	public static void deleteAllCacel() {
		// Empties both roots, including every subfolder made by dir; the two root folders
		// themselves remain.
		delete(root());
		delete(AppContext.getInstance().getCacheDir());
	}

	/**
	 * Depth-first: a child folder is emptied before its own delete, because File.delete removes
	 * only empty folders; f itself is never deleted here.
	 */
	private static void delete(File f) {
		if (f == null || !f.exists()) {
			return;
		}
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				if (c.isDirectory()) {
					delete(c);
				}
				c.delete();
			}
		}
	}

	/** 存储根目录（文件选择的第一层） */
	public static List<String> getExtSDCardPaths() {
		List<String> list = new ArrayList<String>();
		File sd = Environment.getExternalStorageDirectory();
		if (sd != null && sd.exists()) {
			list.add(sd.getAbsolutePath());
		}
		File[] dirs = AppContext.getInstance().getExternalFilesDirs(null);
		if (dirs != null) {
			for (File d : dirs) {
				if (d == null) {
					continue;
				}
				String p = d.getAbsolutePath();
				// Trims an app-specific path back to its volume root, e.g.
				// /storage/sdcard1/Android/data/x/files becomes /storage/sdcard1; a match at index
				// 0 is left unchanged.
				int i = p.indexOf("/Android/data/");
				if (i > 0) {
					p = p.substring(0, i);
				}
				// Skips duplicates, such as the primary volume already added above, and paths that
				// do not exist.
				if (!list.contains(p) && new File(p).exists()) {
					list.add(p);
				}
			}
		}
		return list;
	}

	/** 选择的文档、图片 Uri 对应的文件路径 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// Document ids look like volume:relative, e.g. primary:Download/a.pdf gives the
				// external storage folder plus /Download/a.pdf; other volumes fall through to
				// null.
				String[] split = docId.split(":");
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				try {
					// Numeric ids are looked up in the public downloads provider; a non-numeric id
					// throws NumberFormatException and only the raw: form, whose remainder is
					// already a path, is accepted.
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return docId.startsWith("raw:") ? docId.substring(4) : null;
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				// An id such as image:42 picks the media table by type and queries it for _id 42;
				// any other type gives null.
				String[] split = docId.split(":");
				Uri contentUri = null;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri != null && split.length > 1) {
					return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
				}
			}
			return null;
		}
		// Other content Uris are queried for their _data column directly.
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}

	/** 查询 MediaStore 的 _data 列 */
	public static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			// Only the first row is read; query errors and a missing _data column are logged and
			// give null, and the cursor is closed on every path.
			cursor = context.getContentResolver().query(uri, new String[] { "_data" }, selection, args, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/** 按扩展名取 MIME 类型，用外部应用打开文件 */
	public static void openFile(Context context, File file) {
		String name = file.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets a non-Activity context start the viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), mime != null ? mime : "*/*");
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.showToast(context, R.string.common_a_no_app_to_open);
		}
	}
}
