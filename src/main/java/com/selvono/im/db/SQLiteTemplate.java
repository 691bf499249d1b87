/*
 * Wraps the database that DBManager opens. The two query methods run raw SQL with ? arguments,
 * pass each row to a RowMapper and close the cursor in a finally block. insert, update and delete
 * pass straight through to SQLiteDatabase. No method closes the database itself.
 */
package com.selvono.im.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite 操作模板：查询结果逐行交给 RowMapper，写操作带 ? 参数
 */
public class SQLiteTemplate {

	/**
	 * Source of the database for every call; openDatabase is called again for each operation.
	 */
	private final DBManager manager;

	/**
	 * 行映射
	 */
	public interface RowMapper<T> {
		/**
		 * index is the 0-based row number; queryForObject always passes 0.
		 */
		T mapRow(Cursor cursor, int index);
	}

	private SQLiteTemplate(DBManager manager) {
		this.manager = manager;
	}

	/**
	 * @param isTransaction 由调用方自行管理事务，这里不另开事务
	 */
	public static SQLiteTemplate getInstance(DBManager manager, boolean isTransaction) {
		// Every call returns a new template over the given manager; templates hold no other state.
		return new SQLiteTemplate(manager);
	}

	/**
	 * 第一行映射结果，没有行时返回 null
	 */
	public <T> T queryForObject(RowMapper<T> rowMapper, String sql, String[] args) {
		Cursor cursor = null;
		try {
			cursor = manager.openDatabase().rawQuery(sql, args);
			// Only the first row is mapped; any extra rows are ignored.
			if (cursor.moveToFirst()) {
				return rowMapper.mapRow(cursor, 0);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public <T> List<T> queryForList(RowMapper<T> rowMapper, String sql, String[] args) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = null;
		try {
			cursor = manager.openDatabase().rawQuery(sql, args);
			int index = 0;
			// moveToNext from the initial position also visits the first row; an empty result
			// gives an empty list, never null.
			while (cursor.moveToNext()) {
				list.add(rowMapper.mapRow(cursor, index++));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	public int deleteByCondition(String table, String where, String[] args) {
		// Returns the number of rows deleted.
		return manager.openDatabase().delete(table, where, args);
	}

	public long insert(String table, ContentValues values) {
		// SQLiteDatabase.insert returns the new row id, or -1 on error.
		return manager.openDatabase().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String where, String[] args) {
		// Returns the number of rows updated.
		return manager.openDatabase().update(table, values, where, args);
	}

	/**
	 * 连接为各管理类共享，这里不关闭
	 */
	public void closeDatabase(SQLiteDatabase db) {
	}
}
