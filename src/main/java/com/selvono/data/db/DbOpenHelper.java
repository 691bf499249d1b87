/*
 * Creates and upgrades one SQLite database per app package, shared through a lazily built single
 * helper. A fresh install runs onCreate, which replays the whole upgrade chain from version 0. An
 * existing database runs onUpgrade, which executes only the steps after its stored version. Every
 * table script uses IF NOT EXISTS, so a step that meets an existing table does nothing. closeDB
 * and removeDB both clear the shared instance, so the next getInstance call builds a new helper.
 */
package com.selvono.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvono.AppContext;

public class DbOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so each
	 * new version needs a matching case in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * 登录账户表
	 */
	private static final String CREATE_LOGIN_ACCOUNT = "CREATE TABLE IF NOT EXISTS [login_account] (a_id INTEGER PRIMARY KEY autoincrement, " +
			"name VARCHAR, pwd VARCHAR, isSavePwd VARCHAR);";
	
	/**
	 * 模块信息表
	 */
	private static final String CREATE_M_DATA = "CREATE TABLE IF NOT EXISTS [mdatas] (a_id INTEGER PRIMARY KEY autoincrement, mid VARCHAR, " +
			"msid VARCHAR, mtitle VARCHAR, mversion VARCHAR, k1 VARCHAR, msort VARCHAR);";
	
	/**
	 * 模块功能表
	 */
	private static final String CREATE_F_DATA = "CREATE TABLE IF NOT EXISTS [fdatas] (a_id INTEGER PRIMARY KEY autoincrement, " +
			"fid VARCHAR, fsid VARCHAR, title VARCHAR, k2 VARCHAR, zip VARCHAR, size VARCHAR, zver VARCHAR, " +
			"status VARCHAR, icon VARCHAR, ver VARCHAR, url VARCHAR, key VARCHAR, mid VARCHAR, newmsg INTEGER, fsort VARCHAR);";
	
	/**
	 * 最近使用表
	 */
	private static final String CREATE_LEFT_LATELY = "CREATE TABLE IF NOT EXISTS [left_lately] (a_id INTEGER PRIMARY KEY autoincrement, " +
			"icon VARCHAR, name VARCHAR, key VARCHAR, url VARCHAR, time VARCHAR);";
	
	/**
	 * 文件信息表
	 */
	private static final String CREATE_FILE_INFO = "CREATE TABLE IF NOT EXISTS [file_info] (a_id INTEGER PRIMARY KEY autoincrement, " +
			"json VARCHAR, sha VARCHAR, filePath VARCHAR, fileSize VARCHAR);";
			
	/**
	 * Unlike the other tables, this one is keyed by row_id without autoincrement.
	 */
	private static final String CREATE_FILE_TRANSFER = "CREATE TABLE IF NOT EXISTS [im_file_transfer] ([row_id] INTEGER NOT NULL PRIMARY KEY, " +
			"[type] INTEGER, [path] NVARCHAR, [tmp_name] NVARCHAR, [pos] INTEGER, [size] INTEGER, [sha] NVARCHAR);";
	
	/**
	 * 通讯录表
	 */
	private static final String CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS [contacts_info] (a_id INTEGER PRIMARY KEY autoincrement, "+
			"id VARCHAR, loginName VARCHAR, userName VARCHAR, email VARCHAR, imageAddress VARCHAR, address VARCHAR, sex VARCHAR, "+
			"phone VARCHAR, telephone VARCHAR, signature VARCHAR, orgName VARCHAR, post VARCHAR, userId VARCHAR, parentOrgName VAECHAR, "+
			"userSystem VARCHAR, userType VARCHAR, catalog VARCHAR, pinyin VARCHAR);";
	
	/**
	 * 日历中常用数据表
	 */
	private static final String CREATE_RILI_DATA = "CREATE TABLE IF NOT EXISTS [rili_data] (a_id INTEGER PRIMARY KEY autoincrement, "+
			"id VARCHAR);";
	
	/**
	 * Shared helper; closeDB and removeDB set it back to null.
	 */
	private static DbOpenHelper instance;

	private DbOpenHelper(Context context) {
		super(context, getUserDatabaseName(), null, DATABASE_VERSION);
	}

	public static DbOpenHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is stored instead of the caller's context, so the helper
			// does not hold on to a short-lived component such as an Activity.
			instance = new DbOpenHelper(context.getApplicationContext());
		}

		return instance;
	}

	/**
	 * The name comes from the AppContext package, not from the passed context. For example,
	 * "com.selvono" becomes "com_selvono.db".
	 */
	private static String getUserDatabaseName() {
		return AppContext.getInstance().getPackageName().replace(".", "_") + ".db";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Starting from version 0 makes a new database go through the same steps as an upgraded
		// one.
		onUpgrade(db, 0, DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The loop increments before switching, so it runs each case from oldVersion+1 upward. For
		// example, onCreate passes 0 and 3: cases 1, 2 and 3 run, then 4 matches no case and the
		// loop ends. Going from 2 to 3 runs only case 3. Case 2 creates rili_data again after
		// createTable has made it, and IF NOT EXISTS makes that harmless.
		int version = oldVersion;
		while(version <= newVersion) {
			switch(++version) {
			case 1:
				createTable(db);
				break;
			case 2:
				//版本2，新建日历数据表
				db.execSQL(CREATE_RILI_DATA);
				break;
			case 3:
				//版本3，增加访问缓存信息
				db.execSQL("CREATE TABLE IF NOT EXISTS [web_cache] (url VARCHAR PRIMARY KEY, mime VARCHAR, charset VARCHAR, time VARCHAR);");
				break;
			}
		}
	}

	private void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_LOGIN_ACCOUNT);
		db.execSQL(CREATE_M_DATA);
		db.execSQL(CREATE_F_DATA);
		db.execSQL(CREATE_LEFT_LATELY);
		db.execSQL(CREATE_FILE_INFO);
		db.execSQL(CREATE_FILE_TRANSFER);
		db.execSQL(CREATE_CONTACTS);
		db.execSQL(CREATE_RILI_DATA);
	}
	
	/**
	 * Closes the shared database and drops the singleton, so later callers get a new helper. A
	 * failure during close is only printed.
	 */
	public void closeDB(){  
        if (instance != null) {  
            try {  
                SQLiteDatabase db = instance.getWritableDatabase();  
                db.close();  
            } catch (Exception e) {  
                e.printStackTrace();  
            }  
            instance = null;  
        }  
    }  
	
	/**
	 * Drops the tables created in createTable and creates them again empty. Errors are only
	 * printed, and instance is cleared either way.
	 */
	public void removeDB(){  
        if (instance != null) {  
            try{  
                SQLiteDatabase db = instance.getWritableDatabase();  
                // The web_cache table is not in this list, so its rows remain.
                db.execSQL("DROP TABLE IF EXISTS [login_account];");
        		db.execSQL("DROP TABLE IF EXISTS [mdatas];");
        		db.execSQL("DROP TABLE IF EXISTS [fdatas];");
        		db.execSQL("DROP TABLE IF EXISTS [left_lately];");
        		db.execSQL("DROP TABLE IF EXISTS [file_info];");
        		db.execSQL("DROP TABLE IF EXISTS [im_file_transfer];");
        		db.execSQL("DROP TABLE IF EXISTS [contacts_info];");
        		db.execSQL("DROP TABLE IF EXISTS [rili_data];");
        		// createTable leaves out web_cache and builds only the tables from version 1.
        		createTable(db);
            }catch(Exception e){  
                e.printStackTrace();  
            }  
    		instance = null;  
        }  
    }  

}
