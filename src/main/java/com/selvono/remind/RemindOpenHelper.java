/*
 * Creates the remind.db SQLite database at schema version 1, with one table of untyped alarmTime,
 * description and note columns that RemindUtil reads and writes.
 */
package com.selvono.remind;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RemindOpenHelper extends SQLiteOpenHelper{

	public RemindOpenHelper(Context context) {
		super(context, "remind.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table remind_event (alarmTime ,description , note);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
