/*
 * Keeps the on-device SQLite schema for messages, conversation notices, users, contacts, groups
 * and file transfers. onCreate sends a new database through onUpgrade from version 0, so a fresh
 * install and an upgrade take one path. At version 1 or below, all six tables are dropped and
 * rebuilt. Then each later version's step runs in order up to DB_VERSION. getInstance hands out
 * one shared helper.
 */
package com.selvono.im.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite Helper
 */
public class ImSQLiteOpenHelper extends SQLiteOpenHelper {
	/**
	 * 当前数据库版本<br>用于升级版本<br>若修改了数据库字段等,请修改版本值<br><br>
	 */
	private static final int DB_VERSION = 2;
	/**
	 * 数据库名
	 */
	private static String DB_NAME = "im.db";
	/**
	 * 数据库SQLite Helper单例
	 */
	private static ImSQLiteOpenHelper mInstance = null;
	
	/**
	 * 数据库SQLite Helper单例
	 * @param context
	 * @return
	 */
	public static ImSQLiteOpenHelper getInstance(Context context){
		// The first caller's context builds the shared helper, and later calls reuse it whatever
		// context they pass.
		if(mInstance == null){
			mInstance = new ImSQLiteOpenHelper(context);
		}
		return mInstance;
	}
	
	/**
	 * 构造
	 * @param context
	 */
	public ImSQLiteOpenHelper(Context context) {
		// Android compares the stored version with DB_VERSION when the database is first opened,
		// and then calls onCreate or onUpgrade.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//一般使用onUpgrade
		onUpgrade(db, 0, DB_VERSION);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
		// prevVersion is the last schema version already applied; after the rebuild below it is 1,
		// so the loop starts from there.
		int prevVersion = oldVersion;
		// A database at version 0 or 1 loses all its rows here, since every table is dropped
		// before it is recreated.
		if (oldVersion <= 1) {
			prevVersion = 1;
			
			// Dropping first makes the CREATE always take effect with the current columns, instead
			// of the IF NOT EXISTS clause keeping an older table.
			db.execSQL("DROP TABLE IF EXISTS [im_msg_his];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_msg_his] ("
					+"[json] NVARCHAR, "
    				+"[cur_user] NVARCHAR, "
    				+"[local_id] NVARCHAR, "
    				+"[server_id] INTEGER, "
    				+"[tagert_id] NVARCHAR, "
    				+"[send_flag] INTEGER, "
    				+"[sender_id] NVARCHAR, "
    				+"[time] INTEGER, "
    				+"[content] NVARCHAR, "
    				+"[send_status] INTEGER,"
    				+"[readFlag] INTEGER,"
    				+"[unReadCount] INTEGER,"
    				+"[his_flag] INTEGER, "
    				+"[file_id] INTEGER, "
    				+"[txt_content] NVARCHAR" 
					+");");
			
			db.execSQL("DROP TABLE IF EXISTS [im_notice];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_notice] ("
					+"[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
					+"[cur_user] NVARCHAR, "
					+"[notice_id] NVARCHAR, "
					+"[type] INTEGER, "
					+"[msg_count] INTEGER, "
					+"[time] INTEGER, "
					+"[content] NVARCHAR, "
					+"[top_weight] INTEGER, "
					+"[draft] NVARCHAR, "
					+"[sender] NVARCHAR"
					+");");
			
			db.execSQL("DROP TABLE IF EXISTS [im_user];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_user] ("
					+"[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
					+"[user_id] NVARCHAR, "
					+"[type] INTEGER, "
					+"[name] NVARCHAR, "
					+"[img] NVARCHAR, "
					+"[phone] NVARCHAR, "
					+"[tel] NVARCHAR, "
					+"[mail] NVARCHAR, "
					+"[can_chat] INTEGER"
					+");");
			
			db.execSQL("DROP TABLE IF EXISTS [im_contact];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_contact] ("
					+"[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
					+"[cur_user] NVARCHAR, "
					+"[contact_id] NVARCHAR"
					+");");
			
			
			db.execSQL("DROP TABLE IF EXISTS [im_group];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_group] ("
					+"[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
					+"[cur_user] NVARCHAR, "
					+"[id] NVARCHAR, "
					+"[name] NVARCHAR, "
					+"[creater] NVARCHAR"
					+");");
			
			db.execSQL("DROP TABLE IF EXISTS [im_file_transfer];");
			// row_id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so when no id is given
			// SQLite picks one and may reuse a deleted row's id.
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_file_transfer] ("
					+"[row_id] INTEGER NOT NULL PRIMARY KEY, "
					+"[type] INTEGER, "
					+"[path] NVARCHAR, "
					+"[tmp_name] NVARCHAR, "
					+"[pos] INTEGER, "
					+"[size] INTEGER, "
					+"[sha] NVARCHAR"
					+");");
		}
		
		// 逐个版本执行升级
		while (prevVersion < newVersion) {
			// The pre-increment runs each version's step once; e.g. onCreate gives oldVersion 0,
			// prevVersion becomes 1, and case 2 then adds type to the freshly built im_group.
			switch (++prevVersion) {
			case 2:
				db.execSQL("ALTER TABLE [im_group] ADD [type] INTEGER;");
				// Rows stored before the type column existed are removed from both tables, so none
				// is left with a null type.
				db.execSQL("DELETE FROM [im_group];");
				db.execSQL("DELETE FROM [im_notice];");
				break;
			// A version with no step lands here; a new schema change needs DB_VERSION raised and a
			// matching case.
			default:
				break;
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
