/*
 * Static helpers that open a new RemindOpenHelper connection on each call to look up, clear or
 * insert rows in remind_event, closing it before returning. RemindService looks up the current
 * minute's event; addRemindEvents replaces the whole table with the given list.
 */
package com.selvono.remind;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.remind.entity.RemindEvent;

import java.util.ArrayList;

public class RemindUtil {
	/**
	 * 根據提醒時間獲取remindEvent信息
	 */
	public static RemindEvent getRemindEvent(Context context , String alarmTime){
		SQLiteDatabase db = new RemindOpenHelper(context).getReadableDatabase();
		String sql = "select alarmTime , description from remind_event where alarmTime = ? ;";
		Cursor cursor  =db.rawQuery(sql, new String[]{alarmTime});
		RemindEvent remindEvent = null;
		// Only the first matching row is used; the method returns null when no alarmTime matches
		// exactly.
		if(cursor.moveToFirst())
		{
			remindEvent = new RemindEvent();
			remindEvent.setAlarmTime(cursor.getString(0));
			remindEvent.setDescription(cursor.getString(1));
		}
		cursor.close();
		db.close();
		return remindEvent;
	}
	
	public static void clearAllRemindEvent(Context context){
		SQLiteDatabase db = new RemindOpenHelper(context).getReadableDatabase();
		db.execSQL("delete from remind_event ;");
		db.close();
	}
	
	public static void addRemindEvents(Context context , ArrayList<RemindEvent> remindEvents){
		// A null list leaves existing events untouched, while an empty list clears them all.
		if(remindEvents != null )
		{
			clearAllRemindEvent(context);
			for(int i = 0 ; i < remindEvents.size() ;i ++ )
			{
				addRemindEvent(context, remindEvents.get(i));
			}
		}
	}
	
	public static void addRemindEvent(Context context , RemindEvent remindEvent){
		SQLiteDatabase db = new RemindOpenHelper(context).getReadableDatabase();
		// The note column is never written here, so it stays null.
		String sql = "insert into remind_event (alarmTime , description) values (?,?);";
		db.execSQL(sql, new String[]{remindEvent.getAlarmTime(),remindEvent.getDescription()});
		db.close();
	}
}
