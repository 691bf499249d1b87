/*
 * Writes each message to logcat. Once debug is on and init has supplied a context, it also queues
 * a copy on a single background thread, which stores it through LogDao and broadcasts it within
 * the app. Because there is only one thread, the stored entries and broadcasts follow the order of
 * the calls.
 */
package com.selvono.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selvono.data.db.LogDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 日志工具：写入 logcat；调试模式（startLog 之后）还通过 LogDao 保存每条日志，
 * 并广播 PubConstant.ACTION_NEW_LOG 给日志界面。
 */
public class LogUtil {
	private static final String TAG = "LogUtil";
	/** 调试模式：为 true 时记录日志 */
	public static boolean debug = false;

	private static Context mContext;
	private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public static void init(Context context) {
		mContext = context.getApplicationContext();
	}

	/** 进入调试模式，开始记录日志 */
	public static void startLog() {
		// debug is set before logging, so this line is recorded too.
		debug = true;
		i(TAG, "debug log started");
	}

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into "null" for logcat; the stored copy keeps the
		// raw value.
		Log.d(tag, String.valueOf(msg));
		record(Log.DEBUG, tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
		record(Log.INFO, tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
		record(Log.WARN, tag, msg + "\n" + Log.getStackTraceString(tr));
	}

	public static void exception(Throwable tr) {
		Log.e(TAG, "exception", tr);
		record(Log.ERROR, TAG, Log.getStackTraceString(tr));
	}

	private static void record(final int level, final String tag, final String msg) {
		if (!debug || mContext == null) {
			return;
		}
		// The time is taken on the caller's thread, so it records when the log was made rather
		// than when the executor ran.
		final long time = System.currentTimeMillis();
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					new LogDao(mContext).add(new LogDao.LogItem(level, time, tag, msg));
				} catch (Exception e) {
					Log.e(TAG, "save log failed", e);
				}
				// The broadcast is sent even when saving failed, and setPackage limits delivery to
				// this app.
				Intent intent = new Intent(PubConstant.ACTION_NEW_LOG);
				intent.setPackage(mContext.getPackageName());
				intent.putExtra("level", level);
				intent.putExtra("tag", tag);
				intent.putExtra("time", time);
				intent.putExtra("msg", msg);
				mContext.sendBroadcast(intent);
			}
		});
	}
}
