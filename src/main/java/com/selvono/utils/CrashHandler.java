/*
 * Installs itself as the default uncaught-exception handler when init runs, and remembers the
 * previous handler. On a crash it writes the time, app version, device model, maker, SDK level and
 * stack trace to a file in the log directory. It then sets a preference flag and passes the
 * exception on to the previous handler, or kills the process when there is none.
 */
package com.selvono.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.selvono.data.PreferenceUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局异常处理：未捕获的异常连同设备信息写入日志目录中的 crash-yyMMdd-HHmmss.log，
 * 记下 is_save_crash_log，再交给原来的处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * Must run before crashes can be recorded; it keeps the application context rather than the
	 * caller's context.
	 */
	public void init(Context context) {
		mContext = context.getApplicationContext();
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Failures while saving are caught so that the chained handler still runs.
		try {
			saveCrashInfo(ex);
			PreferenceUtils.getInstance().putBoolen(PubConstant.IS_SAVE_CRASH_LOG, true);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// With a previous handler, that handler decides what happens next; without one, the
		// process is ended here.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	/** 写崩溃日志，返回文件 */
	File saveCrashInfo(Throwable ex) throws Exception {
		StringBuilder sb = new StringBuilder();
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
		sb.append("time=").append(now).append('\n');
		// If the version lookup fails, the report simply has no versionName line.
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			sb.append("versionName=").append(pi.versionName).append('\n');
		} catch (Exception e) {
			// 无版本信息
		}
		sb.append("model=").append(Build.MODEL).append('\n');
		sb.append("manufacturer=").append(Build.MANUFACTURER).append('\n');
		sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		pw.close();
		sb.append(sw.toString());
		// The name has one-second resolution and FileWriter opens in append mode, so two crashes
		// within the same second go into the same file.
		String name = "crash-" + new SimpleDateFormat("yyMMdd-HHmmss", Locale.getDefault()).format(new Date()) + ".log";
		File file = new File(FilePathUtils.getDefaultLogPath(), name);
		FileWriter fw = new FileWriter(file, true);
		try {
			fw.write(sb.toString());
		} finally {
			fw.close();
		}
		return file;
	}
}
