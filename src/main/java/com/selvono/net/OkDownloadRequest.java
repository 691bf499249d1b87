/*
 * Downloads one URL to a file on a worker thread and reports on the main thread, optionally with a
 * progress notification and an install prompt. Setters configure the request, execute moves to the
 * main thread, and start calls onBefore, opens the notification, then streams the body into a
 * temporary file while posting percent progress through a main-looper handler. On success the temp
 * file replaces the target; onPostExecute then closes the notification, may start the installer,
 * and hands the file or the exception to the listener.
 */
package com.selvono.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.selvono.utils.AsyncTask;
import com.selvono.utils.LogUtil;
import com.selvono.utils.NotificationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载请求：GET 保存到本地（默认下载目录，文件名取 URL 最后一段），可显示进度通知、完成后打开安装程序。
 */
public class OkDownloadRequest {
	/**
	 * Incremented in start, which runs on the main thread, so each download gets its own
	 * notification id.
	 */
	private static int sNoticeId = 1000;

	private Context mContext;
	private String mUrl;
	private String mFileName;
	private String mNoticeTitle;
	private boolean mShowNotice = false;
	private boolean mInstall = false;

	OkDownloadRequest(Context ctx) {
		mContext = ctx;
	}

	public OkDownloadRequest setUrl(String url) {
		mUrl = url;
		return this;
	}

	public OkDownloadRequest setFileName(String fileName) {
		mFileName = fileName;
		return this;
	}

	public OkDownloadRequest setNoticeTitle(String title) {
		mNoticeTitle = title;
		return this;
	}

	public OkDownloadRequest setShowNotice(boolean show) {
		mShowNotice = show;
		return this;
	}

	public OkDownloadRequest setInstall(boolean install) {
		mInstall = install;
		return this;
	}

	private File targetFile() {
		String name = mFileName;
		if (name == null || name.length() == 0) {
			String path = mUrl;
			int q = path.indexOf('?');
			if (q >= 0) {
				path = path.substring(0, q);
			}
			name = path.substring(path.lastIndexOf('/') + 1);
		}
		if (mInstall && !name.toLowerCase().endsWith(".apk")) {
			name = name + ".apk";
		}
		return new File(FilePathUtils.getInstance().getDefaultFilePath(), name);
	}

	/** 开始下载；可在任何线程调用，listener 可为 null */
	public void execute(final FileCallbackListenner listener) {
		OkHttpManager.runOnMain(new Runnable() {
			@Override
			public void run() {
				start(listener);
			}
		});
	}

	private void start(final FileCallbackListenner listener) {
		// Falls back to the application context when none was given.
		final Context ctx = mContext != null ? mContext : OkHttpManager.getAppContext();
		final int noticeId = sNoticeId++;
		final Handler handler = new Handler(Looper.getMainLooper());
		if (listener != null) {
			listener.onBefore();
		}
		if (mShowNotice) {
			NotificationUtil.getInstance().setNotiType(ctx, noticeId,
					mNoticeTitle != null ? mNoticeTitle : targetFile().getName());
		}
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				File file = targetFile();
				// Bytes go to a .tmp sibling so a partial download never sits under the final
				// name.
				File tmp = new File(file.getPath() + ".tmp");
				try {
					Request req = new Request.Builder().tag(mUrl).url(mUrl).get().build();
					Response resp = OkHttpManager.getClient().newCall(req).execute();
					if (!resp.isSuccessful()) {
						resp.close();
						// A non-2xx status becomes an IOException and ends in onError.
						throw new IOException("HTTP " + resp.code() + " " + mUrl);
					}
					ResponseBody body = resp.body();
					// contentLength is -1 when unknown; then no progress is reported at all.
					final long total = body.contentLength();
					InputStream in = body.byteStream();
					OutputStream out;
					try {
						out = new FileOutputStream(tmp);
					} catch (IOException e) {
						resp.close();
						throw e;
					}
					byte[] buf = new byte[8192];
					long done = 0;
					int lastPercent = -1;
					int n;
					try {
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							done += n;
							if (total > 0) {
								// Posted only when the whole percent changes, so at most 101 posts
								// reach the main thread; e.g. 512 KB of 2048 KB gives 25.
								final int percent = (int) (done * 100 / total);
								if (percent != lastPercent) {
									lastPercent = percent;
									progress(handler, listener, noticeId, percent);
								}
							}
						}
					} finally {
						out.close();
						in.close();
						resp.close();
					}
					// An older file with the same name is removed first so renameTo can take its
					// place.
					if (file.exists()) {
						file.delete();
					}
					if (!tmp.renameTo(file)) {
						throw new IOException("cannot save " + file);
					}
					return file;
				} catch (Exception e) {
					tmp.delete();
					LogUtil.exception(e);
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// The notification is cancelled on success and failure alike.
				if (mShowNotice) {
					NotificationUtil.getInstance().cancelNoti(noticeId);
				}
				if (result instanceof File) {
					File file = (File) result;
					// The installer is started before the listener sees the file.
					if (mInstall) {
						install(ctx, file);
					}
					if (listener != null) {
						listener.onResponse(file);
					}
				} else if (listener != null) {
					listener.onError((Exception) result);
				}
			}
		}.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void progress(Handler handler, final FileCallbackListenner listener, final int noticeId,
			final int percent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mShowNotice) {
					NotificationUtil.getInstance().updateNoti(noticeId, 100, percent);
				}
				if (listener != null) {
					// Progress is given as a percent out of 100, not in bytes.
					listener.inProgress(percent, 100);
				}
			}
		});
	}

	/** 打开安装程序 */
	static void install(Context ctx, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		try {
			// A failure to start the installer is only logged; the listener has still received the
			// file.
			ctx.startActivity(intent);
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}
}
