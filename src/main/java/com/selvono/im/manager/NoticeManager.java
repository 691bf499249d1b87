/*
 * Keeps the current user's conversation list in the SQLite table im_notice and in two in-memory
 * maps keyed by conversation id followed by the current HTTP user. saveNotice puts a notice into
 * both the read cache and the pending map and broadcasts a count update. A timer started by the
 * constructor drains the pending map every second and rewrites each row in the database. Reads
 * look in the cache, then the pending map, then the database, and each row read from the database
 * is stored in the cache. Static members use mContext, so getInstance must run first.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.entity.Notice;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.StringUtil;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 会话
 * <br/>
 */
public class NoticeManager {
	/**
	 * Created lazily by getInstance; each construction also starts a flush timer.
	 */
	private static NoticeManager noticeManager = null;
	private static DBManager manager = null;
	/** 上下文 */
	private static Context mContext;

	/** 缓存会话 */
	private static ConcurrentHashMap<String, Notice> mapCache;

	/** 要插入的会话 */
	private static ConcurrentHashMap<String, Notice> mapInsert;

	/** 私有构件函数 */
	private NoticeManager(Context context) {
		// Kept static so that the static isToTop and the timer thread can reach it.
		mContext = context;
		manager = DBManager.getInstance(context);
		startTimer();
	}

	public static NoticeManager getInstance(Context context) {
		// Only the context from the first call is kept; later contexts are ignored.
		if (noticeManager == null) {
			noticeManager = new NoticeManager(context);
		}
		return noticeManager;
	}

	/** 清空缓存 */
	public static void clear() {
		// Only the read cache is emptied; queued notices in mapInsert are still written on the
		// next timer tick.
		mapCache.clear();
	}

	static {
		mapCache = new ConcurrentHashMap<String, Notice>();
	}

	/**
	 * 获取所有会话<br/>
	 * 规则：1.先按照话题置顶降序排序，2.再按照有未读消息的方式进行排序，3.最后按照更新时间来排序
	 */
	public List<Notice> getNotices() {
		// Returned empty when no template is available.
		List<Notice> list = new ArrayList<Notice>();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		if (st != null) {
			// new_msg is 1 when msg_count > 0. For example, two unpinned rows with top_weight 0,
			// one with 3 unread at time 100 and one with 0 unread at time 200, list the unread one
			// first despite its older time.
			list = st.queryForList(new SQLiteTemplate.RowMapper<Notice>() {
				@Override
				public Notice mapRow(Cursor cursor, int index) {
					String id = cursor.getString(cursor
							.getColumnIndex("notice_id"));
					int type = cursor.getInt(cursor.getColumnIndex("type"));

					int msgCount = cursor.getInt(cursor
							.getColumnIndex("msg_count"));
					long time = cursor.getLong(cursor.getColumnIndex("time"));
					String content = cursor.getString(cursor
							.getColumnIndex("content"));

					long topWeight = cursor.getLong(cursor
							.getColumnIndex("top_weight"));

					String draft = cursor.getString(cursor
							.getColumnIndex("draft"));
					String sender = cursor.getString(cursor
							.getColumnIndex("sender"));
					// A queued notice that is not yet flushed takes precedence over the stored
					// row, so unsaved counts or drafts are not lost. That same object then goes
					// into the cache.
					Notice notice = mapInsert.get(id
							+ MsgSyncCenter.getInstance(mContext).getHttpUser());
					if (notice == null) {
						notice = new Notice(id, type, msgCount, time, content,
								topWeight, draft, sender);
					}
					mapCache.put(
							id
									+ MsgSyncCenter.getInstance(mContext)
									.getHttpUser(), notice);
					return notice;
				}
			}, "SELECT [notice_id],[type],[msg_count],[time],"
					+ "[content],[top_weight],[draft], [sender] " 
					+ ",(CASE WHEN [msg_count] > 0 THEN 1 ELSE 0 END) "
					+ "AS [new_msg] FROM [im_notice] WHERE [cur_user]=? ORDER BY [top_weight] DESC,[new_msg] DESC, [time] DESC",
					new String[] {
							MsgSyncCenter.getInstance(mContext).getHttpUser()
									+ "" });
		}
		return list;
	}

	public Notice getNotice(String id){
		// Keys concatenate id and user; for example, id "a1" and user "u9" give "a1u9". Every map
		// lookup here uses this form.
		Notice notice = mapCache.get(id + MsgSyncCenter.getInstance(mContext).getHttpUser());
		if(notice == null)
			notice = mapInsert.get(id + MsgSyncCenter.getInstance(mContext).getHttpUser());
		if(notice == null){
			SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
			if (st != null) {
				List<Notice> list = st.queryForList(new SQLiteTemplate.RowMapper<Notice>() {
					@Override
					public Notice mapRow(Cursor cursor, int index) {
						String id = cursor.getString(cursor
								.getColumnIndex("notice_id"));
						int type = cursor.getInt(cursor.getColumnIndex("type"));
						
						int msgCount = cursor.getInt(cursor
								.getColumnIndex("msg_count"));
						long time = cursor.getLong(cursor.getColumnIndex("time"));
						String content = cursor.getString(cursor
								.getColumnIndex("content"));
						
						long topWeight = cursor.getLong(cursor
								.getColumnIndex("top_weight"));
						
						String draft = cursor.getString(cursor
								.getColumnIndex("draft"));
						String sender = cursor.getString(cursor
								.getColumnIndex("sender"));
						Notice notice = mapInsert.get(id
								+ MsgSyncCenter.getInstance(mContext).getHttpUser());
						if (notice == null) {
							notice = new Notice(id, type, msgCount, time, content,
									topWeight, draft, sender);
						}
						mapCache.put(
								id
								+ MsgSyncCenter.getInstance(mContext)
								.getHttpUser(), notice);
						return notice;
					}
				}, "SELECT [notice_id],[type],[msg_count],[time],"
						+ "[content],[top_weight],[draft], [sender] " 
						+ ",(CASE WHEN [msg_count] > 0 THEN 1 ELSE 0 END) "
						+ "AS [new_msg] FROM [im_notice] WHERE [cur_user]=? AND [notice_id]=?",
						new String[] {
						MsgSyncCenter.getInstance(mContext).getHttpUser()
						+ "", id});
				// Only the first matching row is used; notice stays null when there is none.
				if(list != null && list.size() > 0)
					notice = list.get(0);
			}
		}
		return notice;
	}

	/** 设置定时器 */
	private void startTimer() {
		// Created here rather than in the static block, so mapInsert is null until the first
		// getInstance.
		mapInsert = new ConcurrentHashMap<String, Notice>();
		// First runs 20 ms after construction, then every 1000 ms on the Timer's own thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				List<Notice> tmp = new ArrayList<Notice>();
				// Copying and clearing under the same lock that saveNotice takes means a notice
				// saved during a flush lands in the next batch instead of being cleared unwritten.
				synchronized (mapInsert) {
					if (mapInsert.isEmpty()) {
						return;
					} else {
						tmp.addAll(mapInsert.values());
						mapInsert.clear();
					}
				}
				for (Notice notice : tmp) {
					SQLiteTemplate st = SQLiteTemplate.getInstance(manager,
							false);
					ContentValues contentValues = new ContentValues();
					// curUser was stamped by saveNotice, so the row keeps the user who was current
					// at save time.
					contentValues.put("cur_user", notice.curUser);
					contentValues.put("notice_id", notice.id);
					contentValues.put("type", notice.type);
					contentValues.put("msg_count", notice.msgCount);
					contentValues.put("time", notice.time);
					contentValues.put("content", notice.content);
					contentValues.put("top_weight", notice.topWeight);
					contentValues.put("draft", notice.draft);
					contentValues.put("sender", notice.sender);
					// Delete followed by insert replaces any existing row for this conversation
					// and user.
					st.deleteByCondition("im_notice", "[notice_id]=? and [cur_user]=?",
							new String[] { notice.id, notice.curUser });
					st.insert("im_notice", contentValues);
					// One broadcast is sent per flushed notice.
					mContext.sendBroadcast(new Intent(
							IMPubConstant.ACTION_UPDATE_MSG_COUNT));
				}
			}
		}, 20, 1000);
	}

	/**
	 * 保存一个会话.
	 */
	public void saveNotice(Notice notice) {
		// Stamped before queuing so that the timer writes the user that was current at save time.
		notice.curUser = "" + MsgSyncCenter.getInstance(mContext).getHttpUser();
		synchronized (mapInsert) {
			mapInsert.put(notice.id + MsgSyncCenter.getInstance(mContext).getHttpUser(), notice);
		}
		// The same object sits in both maps, so later edits to its fields show in the cache and
		// are written by the flush.
		mapCache.put(notice.id + MsgSyncCenter.getInstance(mContext).getHttpUser(), notice);
		mContext.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_MSG_COUNT));
	}

	/**
	 * 删除聊天消息历史和会话
	 * 
	 * @param account
	 */
	public boolean delChatNoticeHisWithSb(String account) {

		boolean success = false;
		// For an empty account nothing is deleted, no broadcast is sent, and false is returned.
		if (!StringUtil.empty(account)) {
			try {
				SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
				st.deleteByCondition(
						"im_notice",
						"[notice_id]=? and [cur_user]=?",
						new String[] { account,
								MsgSyncCenter.getInstance(mContext).getHttpUser()
								+ "" });
				mapCache.remove(account
						+ MsgSyncCenter.getInstance(mContext).getHttpUser());
				// Dropping the queued copy stops the timer from re-inserting the row that was just
				// deleted.
				mapInsert.remove(account
						+ MsgSyncCenter.getInstance(mContext).getHttpUser());
				success = true;
			} catch (Exception e) {
				LogUtil.exception(e);
				success = false;
			}
			// Sent whether or not the delete succeeded.
			mContext.sendBroadcast(new Intent(
					IMPubConstant.ACTION_UPDATE_MSG_COUNT));
		}
		return success;
	}

	public static boolean isToTop(String account) {
		boolean result = false;
		Notice n = mapCache.get(account
				+ MsgSyncCenter.getInstance(mContext).getHttpUser());
		// Reads the cache only, so a pinned conversation that has not been loaded yet reports
		// false.
		if (n != null && n.topWeight > 0) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Patching the queued object matters because the timer later rewrites the whole row from it.
	 * Without this, the next flush would restore the old content and sender.
	 */
	public void updateNoticContent(String id, String content){
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,
				false);
		ContentValues values = new ContentValues();
		values.put("content", content);
		// Same id that UserManager registers as a built-in user. Matches on notice_id and the
		// current user, and cached and pending Notice objects get the same content.
		values.put("sender", "kingnode");
		String user = MsgSyncCenter.getInstance(mContext).getHttpUser() + "";
		st.update("im_notice", values , "[notice_id]=? and [cur_user]=?",
				new String[] { id, user});
		Notice cached = mapCache.get(id + user);
		if (cached != null) {
			cached.content = content;
			cached.sender = "kingnode";
		}
		Notice pending = mapInsert.get(id + user);
		if (pending != null) {
			pending.content = content;
			pending.sender = "kingnode";
		}
	}
}
