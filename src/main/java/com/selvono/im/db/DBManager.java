/*
 * Keeps one process-wide DBManager that wraps ImSQLiteOpenHelper.
 */
package com.selvono.im.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.AppContext;

/**
 * 数据库管理：所有 IM 管理类共用 im.db 的同一个连接
 */
public class DBManager {

	private static DBManager mInstance = null;

	private final ImSQLiteOpenHelper helper;

	private DBManager(Context ct) {
		// 管理类可能以 null 调用，此时用 Application
		helper = ImSQLiteOpenHelper.getInstance(ct == null ? AppContext.getInstance() : ct.getApplicationContext());
	}

	public static synchronized DBManager getInstance(Context ct) {
		// Only the first call's context is used; later calls return the same instance whatever
		// context they pass.
		if (mInstance == null) {
			mInstance = new DBManager(ct);
		}
		return mInstance;
	}

	/**
	 * 打开（共享的）可写数据库
	 */
	public synchronized SQLiteDatabase openDatabase() {
		// synchronized, so two threads cannot open the database at the same time.
		return helper.getWritableDatabase();
	}
}
