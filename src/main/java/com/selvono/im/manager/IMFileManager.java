/*
 * Keeps one persistent record per transfer in im_file_transfer, cached in beans, and runs at most
 * one transfer at a time. enqueue builds a Task with the resolved URL, adds it to queue and tasks,
 * and next() moves the head into running and starts an upload or a download. Every completion path
 * goes through finish(), which drops the task, clears running and starts the next task under the
 * instance lock; the listener is then called outside the lock. cancel marks a task so that late
 * network callbacks are ignored. A record must first be created with addUploadItem or
 * addDownloadItem before its id is passed to upload or download.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selvono.AppContext;
import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.util.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.net.FileCallbackListenner;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 聊天文件传输管理：上传、下载排队逐个进行（OkHttpManager），记录保存在 im_file_transfer，
 * 重启后 id 仍然有效。上传为 multipart 表单（字段 file）POST 到 IM 服务的 /mchl/upload，
 * 服务端返回的文件信息 JSON（url、name、size、sha）即消息的 fileInfo；下载按 fileInfo.url 取回。
 * 回调都在主线程。
 */
public class IMFileManager {

	private static final String TABLE = "im_file_transfer";
	/**
	 * Stored in the type column; next() and enqueue choose the direction from it.
	 */
	private static final int TYPE_UPLOAD = 0;
	private static final int TYPE_DOWNLOAD = 1;
	/**
	 * Appended to host(); an empty host leaves only the path.
	 */
	private static final String PATH_UPLOAD = "/mchl/upload";

	private static IMFileManager mInstance = null;

	private Context ct;
	private DBManager manager;
	/**
	 * Records by id, filled by insert and on a getFileBeanById miss; the same FileBean object is
	 * shared with its Task, so pos and size updates reach both.
	 */
	private final Map<Integer, FileBean> beans = new HashMap<Integer, FileBean>();
	/**
	 * Queued or running tasks by record id; enqueue reuses an existing entry, so there is at most
	 * one task per id.
	 */
	private final Map<Integer, Task> tasks = new HashMap<Integer, Task>();
	/**
	 * Waiting tasks in arrival order; the running task has already been removed from here.
	 */
	private final LinkedList<Task> queue = new LinkedList<Task>();
	/**
	 * The task in flight, or null when idle; only next() sets it non-null.
	 */
	private Task running;

	/**
	 * 传输记录
	 */
	public static class FileBean {
		/**
		 * Equals row_id; insert assigns it as MAX(row_id)+1.
		 */
		public int id;
		public String path;
		public long size;
		int type;
		/** 下载地址（上传记录为空） */
		String url;
		/**
		 * Bytes done; set to size on success, and read by getTransPercentage for ids that are not
		 * in flight.
		 */
		long pos;
		/**
		 * Copied from the file info; also used as a fallback file name.
		 */
		String sha;
	}

	/**
	 * 传输回调（主线程）
	 */
	public interface FileTransCallback {
		void onSucess(String info);

		void onProgress(int percent);

		void onFaild(String err);
	}

	/**
	 * One queued transfer: its record, a listener that can be replaced while queued, the resolved
	 * URL that also serves as the cancel key, the last reported percent, and a cancelled flag that
	 * the network callbacks check.
	 */
	private static class Task {
		FileBean bean;
		FileTransCallback cb;
		String url;
		int percent;
		boolean cancelled;
	}

	protected IMFileManager(Context context) {
		// A null context falls back to AppContext, and only an application-level context is kept.
		ct = context != null ? context.getApplicationContext() : AppContext.getInstance();
		manager = DBManager.getInstance(ct);
	}

	public static synchronized IMFileManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new IMFileManager(context);
		}
		return mInstance;
	}

	/**
	 * 登记一个待上传的本地文件
	 * @return 传输 id
	 */
	public synchronized int addUploadItem(String localPath) {
		FileBean bean = new FileBean();
		bean.type = TYPE_UPLOAD;
		bean.path = localPath;
		// File.length() gives 0 for a missing file.
		bean.size = new File(localPath).length();
		insert(bean);
		return bean.id;
	}

	/**
	 * 登记一个待下载的文件
	 * @param fileInfoJson 文件信息（url、name、size、sha）
	 * @param dir 保存目录，null 为默认目录
	 * @return 传输 id，信息无效时为 -1
	 */
	public synchronized int addDownloadItem(String fileInfoJson, String dir) {
		JSONObject info;
		try {
			info = new JSONObject(fileInfoJson);
		} catch (JSONException e) {
			LogUtil.exception(e);
			return -1;
		}
		FileBean bean = new FileBean();
		bean.type = TYPE_DOWNLOAD;
		bean.url = info.optString("url", "");
		bean.sha = info.optString("sha", "");
		bean.size = info.optLong("size", 0);
		// Only the last path segment of name is kept, e.g. "a/b/c.pdf" becomes "c.pdf", so the
		// file lands directly in the folder.
		String name = new File(info.optString("name", "")).getName();
		if (name.length() == 0) {
			String u = bean.url;
			// The query is cut off before taking the last segment, e.g. "/f/x.jpg?t=1" gives
			// "x.jpg".
			int q = u.indexOf('?');
			name = new File(q >= 0 ? u.substring(0, q) : u).getName();
		}
		if (name.length() == 0) {
			// Falls back to the sha, then to a timestamp name.
			name = bean.sha.length() > 0 ? bean.sha : "file_" + System.currentTimeMillis();
		}
		File folder = new File(dir != null ? dir : FilePathUtils.getInstance().getDefaultFilePath());
		folder.mkdirs();
		// Target path stored in the record; a finished download is moved here.
		bean.path = new File(folder, name).getAbsolutePath();
		insert(bean);
		return bean.id;
	}

	/**
	 * @return 传输记录，没有时为 null
	 */
	public synchronized FileBean getFileBeanById(int id) {
		// Negative ids, such as the -1 from addDownloadItem, return null without a database query.
		if (id < 0) {
			return null;
		}
		FileBean bean = beans.get(id);
		// A cache miss reads the table, so ids stored in an earlier process still resolve.
		if (bean == null) {
			bean = load(id);
			if (bean != null) {
				beans.put(id, bean);
			}
		}
		return bean;
	}

	public synchronized void upload(int id, FileTransCallback cb) {
		// enqueue picks the direction from the record's type, not from which public method was
		// called.
		enqueue(id, null, cb);
	}

	public synchronized void download(int id, FileTransCallback cb) {
		enqueue(id, null, cb);
	}

	public synchronized void download(int id, String url, FileTransCallback cb) {
		// A non-empty url replaces the stored one only for download records that are not already
		// queued.
		enqueue(id, url, cb);
	}

	/**
	 * 排队中或正在传输
	 */
	public synchronized boolean isTransfering(int id) {
		return tasks.containsKey(id);
	}

	/**
	 * 正在传输（否则为排队中）
	 */
	public synchronized boolean isRunning(int id) {
		return running != null && running.bean.id == id;
	}

	public synchronized int getTransPercentage(int id) {
		// A task in flight reports its live percent; otherwise the value comes from the stored
		// record.
		Task task = tasks.get(id);
		if (task != null) {
			return task.percent;
		}
		FileBean bean = getFileBeanById(id);
		if (bean == null) {
			return 0;
		}
		if (bean.pos > 0 && bean.pos >= bean.size) {
			return 100;
		}
		// e.g. pos 512 of size 2048 gives 25.
		return bean.size > 0 ? (int) (bean.pos * 100 / bean.size) : 0;
	}

	/**
	 * 已传/总大小
	 */
	public synchronized String getSizeStr(int id) {
		FileBean bean = getFileBeanById(id);
		if (bean == null) {
			return "";
		}
		// done is estimated from the percentage rather than pos, e.g. size 2048 at 25% gives 512.
		long done = bean.size * getTransPercentage(id) / 100;
		return Util.formatFileLen(done) + "/" + Util.formatFileLen(bean.size);
	}

	/**
	 * 取消（暂停）一个传输，不再回调
	 */
	public synchronized void cancel(int id) {
		// Removing the task first makes isTransfering false at once; the record is kept, so the
		// same id can be queued again.
		Task task = tasks.remove(id);
		if (task == null) {
			return;
		}
		task.cancelled = true;
		queue.remove(task);
		if (running == task) {
			running = null;
			// Only the running task has a request to cancel; a queued task is simply dropped.
			OkHttpManager.cancelTask(task.url);
			next();
		}
	}

	public synchronized void cancelAll() {
		// Flagging every task makes late callbacks from the cancelled request return without
		// effect.
		for (Task task : tasks.values()) {
			task.cancelled = true;
		}
		tasks.clear();
		queue.clear();
		if (running != null) {
			OkHttpManager.cancelTask(running.url);
			running = null;
		}
	}

	private void enqueue(int id, String url, FileTransCallback cb) {
		FileBean bean = getFileBeanById(id);
		if (bean == null) {
			if (cb != null) {
				// An unknown id fails synchronously, while the caller still holds the lock.
				cb.onFaild("no file record " + id);
			}
			return;
		}
		Task task = tasks.get(id);
		if (task != null) {
			// 已在队列中：换成新的回调
			task.cb = cb;
			return;
		}
		if (url != null && url.length() > 0 && bean.type == TYPE_DOWNLOAD) {
			bean.url = url;
			save(bean);
		}
		task = new Task();
		task.bean = bean;
		task.cb = cb;
		// Uploads always go to host() + PATH_UPLOAD; a relative download url is made absolute.
		task.url = bean.type == TYPE_UPLOAD ? host() + PATH_UPLOAD : absolute(bean.url);
		tasks.put(id, task);
		queue.add(task);
		if (running == null) {
			next();
		}
	}

	private void next() {
		// This guard keeps the number of running transfers at one or fewer.
		if (running != null || queue.isEmpty()) {
			return;
		}
		running = queue.removeFirst();
		if (running.bean.type == TYPE_UPLOAD) {
			startUpload(running);
		} else {
			startDownload(running);
		}
	}

	private void startUpload(final Task task) {
		OkHttpManager.upload(ct, OkHttpManager.UPLOAD_TYPE.form).setUrl(task.url)
				.addFormFile("file", new File(task.bean.path))
				.execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						FileBean bean = task.bean;
						synchronized (IMFileManager.this) {
							// After a cancel, finish returns false, so a cancelled upload neither
							// saves nor calls back.
							if (!finish(task)) {
								return;
							}
							// Setting pos to size marks the record complete, so getTransPercentage
							// later reports 100.
							bean.pos = bean.size;
							save(bean);
						}
						if (task.cb != null) {
							task.cb.onProgress(100);
							// The server's JSON is passed on as the file info.
							task.cb.onSucess(jsonObject.toString());
						}
					}

					@Override
					public void onError(String errorMessage) {
						failed(task, errorMessage);
					}
				});
	}

	private void startDownload(final Task task) {
		if (task.url == null || task.url.length() == 0) {
			// A missing url fails at once, which also advances the queue.
			failed(task, "no url");
			return;
		}
		OkHttpManager.download(ct).setUrl(task.url).setFileName(new File(task.bean.path).getName())
				.execute(new FileCallbackListenner() {
					@Override
					public void onBefore() {
					}

					@Override
					public void inProgress(long progress, long total) {
						if (task.cancelled) {
							return;
						}
						// progress is capped at 99, so 100 is only reported after the file is in
						// place.
						task.percent = (int) Math.min(99, progress);
						if (task.cb != null) {
							task.cb.onProgress(task.percent);
						}
					}

					@Override
					public void onResponse(File saveFile) {
						FileBean bean = task.bean;
						boolean moved = true;
						synchronized (IMFileManager.this) {
							if (!finish(task)) {
								return;
							}
							File target = new File(bean.path);
							// A move is needed only when OkHttpManager saved the file somewhere
							// other than bean.path.
							if (!saveFile.getAbsolutePath().equals(target.getAbsolutePath())) {
								moved = move(saveFile, target);
							}
							if (moved) {
								// size is refreshed from the real file, replacing the size taken
								// from the file info.
								bean.size = target.length();
								bean.pos = bean.size;
								save(bean);
							}
						}
						// A failed move is reported as a failure, although the queue has already
						// moved on.
						if (task.cb != null && !moved) {
							task.cb.onFaild("cannot save " + bean.path);
						} else if (task.cb != null) {
							task.cb.onProgress(100);
							task.cb.onSucess(bean.path);
						}
					}

					@Override
					public void onError(Exception e) {
						failed(task, String.valueOf(e.getMessage()));
					}
				});
	}

	/**
	 * 结束当前任务并开始下一个
	 * @return false 表示任务已取消
	 */
	private boolean finish(Task task) {
		// The cancelled task was already removed from tasks by cancel.
		if (task.cancelled) {
			return false;
		}
		tasks.remove(task.bean.id);
		// This check stops a finished task from clearing a different running task.
		if (running == task) {
			running = null;
		}
		// next() runs inside the lock, so the following transfer starts before this task's
		// listener is called.
		next();
		return true;
	}

	private void failed(Task task, String err) {
		synchronized (this) {
			if (!finish(task)) {
				return;
			}
		}
		if (task.cb != null) {
			task.cb.onFaild(err);
		}
	}

	private String host() {
		String host = MsgSyncCenter.getInstance(ct).getHttpHost();
		return host == null ? "" : host;
	}

	private String absolute(String url) {
		// e.g. "files/a.jpg" and "/files/a.jpg" both become host + "/files/a.jpg"; full http(s)
		// urls are unchanged.
		if (url == null || url.length() == 0 || url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return host() + (url.startsWith("/") ? "" : "/") + url;
	}

	/**
	 * @return false 表示没能移过去（写了一半的目标已删除）
	 */
	private static boolean move(File from, File to) {
		to.getParentFile().mkdirs();
		// A rename is tried first; otherwise the file is copied and the source deleted.
		if (from.renameTo(to)) {
			return true;
		}
		try {
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			from.delete();
			return true;
		} catch (Exception e) {
			LogUtil.exception(e);
			// Removes the half-written target.
			to.delete();
			return false;
		}
	}

	/* ******************************* 数据库 ******************************* */

	private void insert(FileBean bean) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		Integer max = st.queryForObject(new SQLiteTemplate.RowMapper<Integer>() {
			@Override
			public Integer mapRow(Cursor cursor, int index) {
				return cursor.getInt(0);
			}
		}, "SELECT MAX([row_id]) FROM [im_file_transfer]", null);
		// An empty table gives a first id of 1; a max of 7 gives 8.
		bean.id = (max == null ? 0 : max) + 1;
		st.insert(TABLE, values(bean));
		beans.put(bean.id, bean);
	}

	private void save(FileBean bean) {
		// Rewrites every column of the row matching the id.
		SQLiteTemplate.getInstance(manager, false).update(TABLE, values(bean), "[row_id]=?",
				new String[] { "" + bean.id });
	}

	private FileBean load(int id) {
		return SQLiteTemplate.getInstance(manager, false).queryForObject(new SQLiteTemplate.RowMapper<FileBean>() {
			@Override
			public FileBean mapRow(Cursor cursor, int index) {
				FileBean bean = new FileBean();
				bean.id = cursor.getInt(cursor.getColumnIndex("row_id"));
				bean.type = cursor.getInt(cursor.getColumnIndex("type"));
				bean.path = cursor.getString(cursor.getColumnIndex("path"));
				// The download url is stored in the tmp_name column.
				bean.url = cursor.getString(cursor.getColumnIndex("tmp_name"));
				bean.pos = cursor.getLong(cursor.getColumnIndex("pos"));
				bean.size = cursor.getLong(cursor.getColumnIndex("size"));
				bean.sha = cursor.getString(cursor.getColumnIndex("sha"));
				return bean;
			}
		}, "SELECT * FROM [im_file_transfer] WHERE [row_id]=?", new String[] { "" + id });
	}

	private static ContentValues values(FileBean bean) {
		ContentValues v = new ContentValues();
		// row_id is written explicitly so that stored ids match the cached ones.
		v.put("row_id", bean.id);
		v.put("type", bean.type);
		v.put("path", bean.path);
		v.put("tmp_name", bean.url);
		v.put("pos", bean.pos);
		v.put("size", bean.size);
		v.put("sha", bean.sha);
		return v;
	}
}
