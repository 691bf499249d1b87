/*
 * Stores log lines in a separate log.db database through one static SQLiteOpenHelper shared by
 * every LogDao. The first constructor creates the helper from the application context. add, load
 * and clear each lock on LogDao.class, so their database calls never overlap.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用日志表：记录日志行（级别、时间、标签、内容），供日志界面查看和清空。
 * 存在独立的数据库文件 log.db 中。
 */
public class LogDao {

	private static final String DB_NAME = "log.db";
	private static final String TABLE = "app_log";

	public static class LogItem {
		/** android.util.Log 的级别 2..6 */
		public int level;
		/** 时间（毫秒） */
		public long dt;
		public String tag;
		public String msg;

		public LogItem(int level, long time, String tag, String msg) {
			this.level = level;
			this.dt = time;
			this.tag = tag;
			this.msg = msg;
		}
	}

	/**
	 * Database version 1; onCreate makes the app_log table with an autoincrement a_id.
	 */
	private static class LogOpenHelper extends SQLiteOpenHelper {

		LogOpenHelper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE + "] (a_id INTEGER PRIMARY KEY autoincrement, "
					+ "level INTEGER, dt INTEGER, tag VARCHAR, msg VARCHAR);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private static LogOpenHelper helper;

	/**
	 * Using the application context keeps the shared helper from holding on to an Activity.
	 */
	public LogDao(Context ct) {
		synchronized (LogDao.class) {
			if (helper == null) {
				helper = new LogOpenHelper(ct.getApplicationContext());
			}
		}
	}

	/**
	 * 保存一条日志（LogUtil 记录日志时调用）
	 */
	public void add(LogItem item) {
		ContentValues values = new ContentValues();
		values.put("level", item.level);
		values.put("dt", item.dt);
		values.put("tag", item.tag);
		values.put("msg", item.msg);
		synchronized (LogDao.class) {
			helper.getWritableDatabase().insert(TABLE, null, values);
		}
	}

	/**
	 * 级别不低于 minLevel、标签包含 tagFilter 的日志，按时间先后排列
	 */
	public List<LogItem> load(int minLevel, String tagFilter) {
		List<LogItem> list = new ArrayList<LogItem>();
		// A null filter is passed as empty text, and null tags are compared as empty text through
		// ifnull.
		String filter = tagFilter == null ? "" : tagFilter;
		synchronized (LogDao.class) {
			// level >= minLevel keeps higher levels: with Android's numbers, minLevel 5 (WARN)
			// keeps WARN and ERROR. Rows with the same dt stay in insertion order through a_id.
			Cursor cursor = helper.getReadableDatabase().rawQuery(
					"select level, dt, tag, msg from [" + TABLE + "] where level >= ? and instr(ifnull(tag,''), ?) > 0 order by dt, a_id",
					new String[] { String.valueOf(minLevel), filter });
			try {
				while (cursor.moveToNext()) {
					list.add(new LogItem(cursor.getInt(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3)));
				}
			} finally {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * 清空全部日志
	 */
	public void clear() {
		synchronized (LogDao.class) {
			// Deletes every row but keeps the table and its autoincrement counter.
			helper.getWritableDatabase().delete(TABLE, null, null);
		}
	}
}
