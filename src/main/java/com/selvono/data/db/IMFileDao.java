/*
 * Records file metadata in the file_info table of the shared DbOpenHelper database and looks it up
 * again. Upload rows are found by path and size, download rows by the sha column; both lookups go
 * through queryFirst, which returns the first column of the newest match or null.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 文件信息表 file_info：上传结果（按文件路径和大小）与下载文件（按 sha、url 或文件 id）的记录
 */
public class IMFileDao {

	private DbOpenHelper dbOpenHelper;

	public IMFileDao(Context context) {
		dbOpenHelper = DbOpenHelper.getInstance(context);
	}

	/**
	 * 同一文件（路径和大小相同）上次上传的返回结果，没有时为 null
	 */
	public String getUploadInfo(String filePath, String fileSize) {
		// Ordering by a_id descending makes the newest upload of the same path and size win.
		return queryFirst("select json from [file_info] where filePath = ? and fileSize = ? order by a_id desc",
				new String[] { filePath, fileSize });
	}

	/**
	 * 记录上传结果；uuid 为服务器返回的文件 id，之后可按它找到本地文件
	 */
	public void addUploadInfo(String json, String uuid, String filePath, String fileSize) {
		// uuid goes into the sha column, so getDownloadInfo(uuid) also finds this row and returns
		// its filePath.
		insert(json, uuid, filePath, fileSize);
	}

	/**
	 * 按 sha、url 或文件 id 找已下载文件的本地路径，没有时为 null
	 */
	public String getDownloadInfo(String key) {
		return queryFirst("select filePath from [file_info] where sha = ? order by a_id desc",
				new String[] { key });
	}

	/**
	 * 记录下载的文件；同一 key 的旧记录被替换
	 */
	public void addDownloadInfo(String json, String key, String filePath, String fileSize) {
		try {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			// Deletes every earlier row whose sha equals key, including upload rows stored under
			// that id, before adding the new one.
			db.delete("file_info", "sha = ?", new String[] { key });
			insert(json, key, filePath, fileSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void insert(String json, String sha, String filePath, String fileSize) {
		ContentValues values = new ContentValues();
		values.put("json", json);
		values.put("sha", sha);
		values.put("filePath", filePath);
		values.put("fileSize", fileSize);
		dbOpenHelper.getWritableDatabase().insert("file_info", null, values);
	}

	private String queryFirst(String sql, String[] args) {
		String result = null;
		try {
			// Any query error is printed and gives null, the same as no match.
			Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(sql, args);
			if (cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
