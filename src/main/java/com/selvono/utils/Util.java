/*
 * Groups static helpers used across the app. The dialog and chooser helpers go through runOnMain,
 * which runs the work at once on the main thread and posts it to a main-looper handler otherwise.
 * The intent launchers share start, which adds NEW_TASK for non-Activity contexts and logs instead
 * of throwing when no app can take the intent. The logout and session dialogs hand off to
 * AppManager, and the update dialog starts its download through OkHttpManager.
 */
package com.selvono.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selvono.AppContext;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.OkHttpManager;
import com.selvono.widget.DialogTips;
import com.panda.safe.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 通用工具（utils、im.util、access.util 三个名字共用本类）：网络、设备信息、拨号、通用对话框、
 * 版本更新、解压。对话框可在任何线程调用（在主线程显示）。
 */
public class Util {
	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Runs the work inline on the main thread, so the caller sees its effect at once there; from
	 * any other thread it is posted and runs later.
	 */
	static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mHandler.post(r);
		}
	}

	/** null、"" 或 "null" */
	public static boolean isNull(String s) {
		// The literal text "null" also counts as empty, while a string of only spaces does not.
		return s == null || s.length() == 0 || "null".equals(s);
	}

	/** 是否有可用的网络连接 */
	public static boolean isNetConnect(Context context) {
		// No connectivity service, no active network, or a network that exists but is not
		// connected all give false.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isConnect(Context context) {
		return isNetConnect(context);
	}

	/** 应用版本名 */
	public static String getSoftVersion() {
		// Uses the application singleton, so no caller context is needed.
		return getAppVersionName(AppContext.getInstance());
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any failure in the lookup gives an empty string.
			return "";
		}
	}

	/** 设备标识：ANDROID_ID，取不到时为首次生成并保存的随机值 */
	public static String getDevId(Context context) {
		// If ANDROID_ID fails or is empty by isNull, a 32-character dashless UUID is made once and
		// stored in device_info. Later calls return that same value until the app data is cleared.
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			LogUtil.exception(e);
		}
		if (isNull(id)) {
			SharedPreferences sp = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
			id = sp.getString("device_id", null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				// commit writes synchronously, so the id is stored before it is returned.
				sp.edit().putString("device_id", id).commit();
			}
		}
		return id;
	}

	public static String getDevicesID(Context context) {
		return getDevId(context);
	}

	/** 本机号码，取不到时为 "" */
	public static String getPhone(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A SecurityException thrown when the phone permission is missing is caught below and
			// gives an empty string.
			String num = tm == null ? null : tm.getLine1Number();
			return num == null ? "" : num;
		} catch (Exception e) {
			return "";
		}
	}

	/** URL 最后一段 */
	public static String getFileName(String url) {
		if (url == null) {
			return "";
		}
		String s = url;
		// The query is cut off first: /a/b.apk?v=2 gives b.apk, a path ending in / gives an empty
		// string, and text without / comes back whole.
		int q = s.indexOf('?');
		if (q >= 0) {
			s = s.substring(0, q);
		}
		return s.substring(s.lastIndexOf('/') + 1);
	}

	public static int dip2px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest value; for example, 3 dp at density
		// 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dp * scale + 0.5f);
	}

	/** B、K、M、G 文件大小文本 */
	public static String formatFileLen(long fileLen) {
		// The K and M tests are strict, so exactly 1024 bytes prints 1024B and exactly 1 MiB
		// prints 1024.0K, while 1 GiB prints 1.0G. String.format uses the default locale, so the
		// decimal separator may be a comma.
		if (fileLen >= 1024L * 1024L * 1024L) {
			return String.format("%.1fG", fileLen * 1.0 / (1024L * 1024L * 1024L));
		} else if (fileLen > 1024L * 1024L) {
			return String.format("%.1fM", fileLen * 1.0 / (1024L * 1024L));
		} else if (fileLen > 1024L) {
			return String.format("%.1fK", fileLen * 1.0 / 1024L);
		}
		return fileLen + "B";
	}

	private static void start(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// An intent that no app can handle is logged instead of crashing the caller.
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}

	/** 拨号 */
	public static void goCallPhone(Context context, String num) {
		// ACTION_DIAL opens the dialer with the number filled in and needs no call permission; the
		// number is trimmed here but not for SMS.
		start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num.trim())));
	}

	public static void openPhone(Context context, String num) {
		goCallPhone(context, num);
	}

	/** 发短信 */
	public static void opneMsg(Context context, String num) {
		start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + num)));
	}

	/** 写邮件 */
	public static void openEmail(Context context, String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		start(context, intent);
	}

	/** 用外部应用打开文件 */
	public static void openFile(Context context, File file) {
		FilePathUtils.openFile(context, file);
	}

	/** 多个号码时先选择再拨号 */
	public static void selectCallPhone(final Context context, final String[] nums) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setTitle(R.string.common_a_select_phone)
						.setItems(nums, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the position of the tapped item, so it indexes the same
								// nums array that was shown.
								goCallPhone(context, nums[which]);
							}
						}).setNegativeButton(R.string.common_a_cancel, null).show();
			}
		});
	}

	/** 全屏界面的透明状态栏 */
	public static void setTranslucentStatus(Activity activity) {
		Window win = activity.getWindow();
		win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// The layout flags let content draw under the bar, which is made transparent just below.
		win.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		win.setStatusBarColor(Color.TRANSPARENT);
	}

	/** 提示（type 1，只有确定）或确认（type 0，确定和取消）对话框 */
	public static void showDialog(final Context context, final String title, final String msg, final int type,
			final DialogTips.onDialogOkListenner ok, final DialogTips.onDialogCancelListenner cancel) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				DialogTips dialog = new DialogTips(context, msg);
				dialog.setTitle(title);
				dialog.setOkListenner(ok);
				// Every type other than 1 gets the cancel listener, so a type such as 2 acts as a
				// confirm dialog; setCancelable(false) blocks dismissal with the back key.
				if (type != 1) {
					dialog.setCancelListenner(cancel);
				}
				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}

	/** 网页的确认对话框，按钮文字由网页给出 */
	public static void showDialog(final Context context, final String title, final String content,
			final String okLabel, final DialogInterface.OnClickListener ok, final String cancelLabel,
			final DialogInterface.OnClickListener cancel, final int type) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(title).setMessage(content)
						.setCancelable(false)
						.setPositiveButton(isNull(okLabel) ? context.getString(R.string.common_a_ok) : okLabel, ok);
				if (type != 1) {
					b.setNegativeButton(isNull(cancelLabel) ? context.getString(R.string.common_a_cancel) : cancelLabel,
							cancel);
				}
				b.show();
			}
		});
	}

	/** 退出登录确认：确定后注销本设备并回到登录页 */
	public static void showLogOutDialog(final Context context) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				DialogTips dialog = new DialogTips(context, context.getString(R.string.common_a_logout_msg));
				dialog.setTitle(context.getString(R.string.common_a_tips));
				dialog.setOkListenner(new DialogTips.onDialogOkListenner() {
					@Override
					public void onClick() {
						// With isLogout true, AppExit logs the device out on the server and clears
						// back to the login screen without killing the process.
						AppManager.getAppManager().AppExit(context, false, true);
					}
				});
				dialog.setCancelListenner(null);
				dialog.show();
			}
		});
	}

	/** 会话失效：只有确定，清除保存的密码后回到登录页 */
	public static void showExitDialog(final Context context, final String msg) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				DialogTips dialog = new DialogTips(context, msg);
				dialog.setTitle(context.getString(R.string.common_a_tips));
				dialog.setOkListenner(new DialogTips.onDialogOkListenner() {
					@Override
					public void onClick() {
						// save_pwd is removed before the login screen opens.
						PreferenceUtils.getInstance().remove("save_pwd");
						AppManager.getAppManager().AppToLoginActivity(context);
					}
				});
				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}

	/**
	 * 版本更新：确定后下载安装包（通知栏显示进度，完成后打开安装）。type 1 为强制更新（无取消）；
	 * finishHost 为 true 时对话框关闭后结束所在界面。
	 */
	public static void showUpdateDialog(final Context context, final String apkUrl, final String message,
			final String title, final int type, final boolean finishHost) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				DialogTips dialog = new DialogTips(context, message);
				dialog.setTitle(title);
				dialog.setOkListenner(context.getString(R.string.common_a_update_now), new DialogTips.onDialogOkListenner() {
					@Override
					public void onClick() {
						// An empty apkUrl skips the download, but finish still runs.
						if (!isNull(apkUrl)) {
							// Uses the application context because the host activity may be
							// finished immediately afterwards.
							OkHttpManager.download(context.getApplicationContext()).setUrl(apkUrl)
									.setNoticeTitle(context.getString(R.string.common_a_update_notice))
									.setShowNotice(true).setInstall(true).execute(null);
						}
						finish(context, finishHost);
					}
				});
				// Type 1 sets no cancel listener, and together with setCancelable(false) this
				// leaves accepting as the only way on.
				if (type != 1) {
					dialog.setCancelListenner(new DialogTips.onDialogCancelListenner() {
						@Override
						public void onClick() {
							finish(context, finishHost);
						}
					});
				}
				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}

	private static void finish(Context context, boolean finishHost) {
		// Only an Activity host can be finished; any other context is left alone.
		if (finishHost && context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	/** 解压（覆盖已有文件），成功返回 true */
	public static boolean unZipResourcePackage(File zip, String destDir) {
		ZipInputStream zis = null;
		try {
			File dest = new File(destDir);
			// The trailing separator makes the prefix test exact, so a sibling such as dest-other
			// does not count as inside dest.
			String destPath = dest.getCanonicalPath() + File.separator;
			zis = new ZipInputStream(new FileInputStream(zip));
			ZipEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(dest, entry.getName());
				// An entry whose resolved path falls outside destDir, such as ../x, is skipped
				// without ending the extraction.
				if (!out.getCanonicalPath().startsWith(destPath)) {
					continue;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are created because an archive may list files without their
				// directory entries.
				out.getParentFile().mkdirs();
				// An existing file at that path is overwritten.
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					// zis.read returns -1 at the end of the current entry, not at the end of the
					// archive.
					while ((n = zis.read(buf)) != -1) {
						os.write(buf, 0, n);
					}
				} finally {
					os.close();
				}
			}
			// Returns true even when some entries were skipped.
			return true;
		} catch (Exception e) {
			LogUtil.exception(e);
			return false;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}
}
