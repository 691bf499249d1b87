/*
 * Keeps the web_cache table in memory and writes changes to it in batches. Building the single
 * instance loads every row into mapCache. put records an item both in mapCache and in the pending
 * mapInsert. save writes the pending items in one transaction, at most once per DELAY
 * milliseconds, and defers a call that comes too soon with a timer. get reads only from memory.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * web访问的缓存数据表
 */
public class WebCacheDao {
	
	private static final int DELAY = 500; //延时时间是为了提高插入速度
	
	public static class WebCacheItem {
		public String url;
		public String mime;
		public String charset;
		public String time;
		
		public WebCacheItem(String url, String mime, String charset, String time) {
			this.url = url;
			this.mime = mime;
			this.charset = charset;
			this.time = time;
		}
	}
	
	private static WebCacheDao bao;
	
	public static WebCacheDao getBao() {
		if(bao == null) {
			bao = new WebCacheDao(AppContext.getInstance());
		}
		return bao;
	}

	private DbOpenHelper dbOpenHelper;
	
	/**
	 * Starts at 0, so the first save writes at once.
	 */
	private long lastSaveTime;
	/**
	 * True while a deferred save is scheduled, so repeated puts schedule only one timer.
	 */
	private boolean saveFlag;
	/**
	 * Holds the items not yet written. Keying by url means several puts for the same url before a
	 * write leave only the last item.
	 */
	private static HashMap<String, WebCacheItem> mapInsert = new HashMap<String, WebCacheItem>();
	/**
	 * Holds every known item, both loaded and put. get reads it without a lock.
	 */
	private static HashMap<String, WebCacheItem> mapCache = new HashMap<String, WebCacheItem>();
	
	public WebCacheItem get(String url) {
		return mapCache.get(url);
	}
	
	public void put(WebCacheItem webCacheItem) {
		synchronized(mapInsert) {
			mapInsert.put(webCacheItem.url, webCacheItem);
			mapCache.put(webCacheItem.url, webCacheItem);
		}
		
		save();
	}

	private WebCacheDao(Context context) {
		dbOpenHelper = DbOpenHelper.getInstance(context);
		load();
	}

	private void load() {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		if(db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from web_cache", null);
			while(cursor.moveToNext()) {
				String url = cursor.getString(cursor.getColumnIndex("url"));
				String mime = cursor.getString(cursor.getColumnIndex("mime"));
				String charset = cursor.getString(cursor.getColumnIndex("charset"));
				String time = cursor.getString(cursor.getColumnIndex("time"));
				mapCache.put(url, new WebCacheItem(url, mime, charset, time));
			}
			cursor.close();
		}
		db.close();
	}

	/**
	 * 插入频繁时延时合并，批量写入以提高插入速度
	 */
	private synchronized void save() {
		long cur = System.currentTimeMillis();
		// For example, if the last write was at 1000 ms and it is now 1200 ms, n is 200. That is
		// under 500, so a timer is scheduled to run save after 300 ms.
		long n = cur - lastSaveTime;
		if(n >= DELAY) {
			saveFlag = false;
			lastSaveTime = cur;
			List<WebCacheItem> tmp = new ArrayList<WebCacheItem>();
			synchronized(mapInsert) {
				if(mapInsert.isEmpty()) {
					// lastSaveTime has already moved forward, so a put arriving within DELAY after
					// an empty pass is deferred.
					return;
				}
				tmp.addAll(mapInsert.values());
				mapInsert.clear();
			}
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.beginTransaction();
			for(WebCacheItem item : tmp) {
				ContentValues values = new ContentValues();
				values.put("url", item.url);
				values.put("mime", item.mime);
				values.put("charset", item.charset);
				values.put("time", item.time);
				// url is the table's primary key, so replace overwrites the stored row for an
				// existing url.
				db.replace("web_cache", null, values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		else if(!saveFlag) {
			saveFlag = true;
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					save();
				}
			}, DELAY - n);
		}
	}

}
