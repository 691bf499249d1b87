/*
 * Stores the current sync user's groups in the im_group table. It keeps a static in-memory cache
 * of groups and a queue of pending writes. Saving puts a group into the queue and the cache at
 * once. The queue is written to the table by a timer, and also by every read, delete or bulk
 * replace before it touches the table. Reads rebuild the cache from rows filtered by the current
 * user. Changes are announced with broadcasts.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.selvono.AppContext;
import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.entity.Group;
import com.selvono.im.util.IMPubConstant;
import com.selvono.msgsync.MsgSyncCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 群组管理器 
 */
public class GroupManager {

	/**
	 * A null context falls back to the application instance. Otherwise the application context is
	 * kept, because it lives in a static field.
	 */
	private GroupManager(Context context) {
		if (context == null){
			ct = AppContext.getInstance();
		}else{
			ct = context.getApplicationContext();
		}
		manager = DBManager.getInstance(context);
		startTimer();
	}

	/**
	 * Only the first call's context is used. Later calls return the same instance and ignore their
	 * argument.
	 */
	public static GroupManager getInstance(Context context) {
		if (groupManager == null) {
			groupManager = new GroupManager(context);
		}
		return groupManager;
	}

	/**
	 * <br>说明:根据类型获取群组列表
	 * <br>输入参数：type（群组类型）
	 * <br>返回类型：List<Group>
	 */
	public List<Group> getGroups(int type) {
		// Reloads the cache on every call, then filters it by type. For example, a cache with
		// groups of types 1, 1 and 2 gives two groups for type 1.
		loadAllGroups();
		List<Group> list = new ArrayList<Group>();
		Iterator it = mapCache.values().iterator();
		while (it.hasNext()) {
			Group g = (Group) it.next();
			if (g.type == type)
				list.add(g);
		}
		return list;
	}

	private void loadAllGroups() {
		// Flushing first puts queued saves into the table before it is read back. If no template
		// is returned, the cache is left unchanged.
		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		if (st != null) {
			mapCache.clear();
			st.queryForList(new SQLiteTemplate.RowMapper<Group>() {
				@Override
				public Group mapRow(Cursor cursor, int index) {
					String id = cursor.getString(cursor.getColumnIndex("id"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String creater = cursor.getString(cursor
							.getColumnIndex("creater"));
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					Group g = new Group(id, name, type);
					g.creater = creater;
					// mapCache was cleared above, so it holds only the current user's rows.
					mapCache.put(g.id, g);
					return g;
				}
			}, "SELECT [id],[name],[creater],[type] FROM [im_group] WHERE [cur_user]=?",
					new String[] { "" + MsgSyncCenter.getInstance(ct).getHttpUser()});
		}
	}

	/**
	 * <br>说明:保存群组列表
	 * <br>输入参数：groups（群组列表）,type（群组类型）
	 */
	public void saveGroups(List<Group> groups, int type) {
		// Without this flush, a queued group of this type would be inserted by the timer after the
		// delete and would reappear.
		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		/*
		 * 清空该类型的群数据
		 */
		st.deleteByCondition("im_group", "[cur_user]=? AND [type] = ?", new String[]{"" + MsgSyncCenter.getInstance(ct).getHttpUser(), type + ""});
		// Clears groups of every type. Until the next load, the cache holds only the groups passed
		// in.
		mapCache.clear();
		/*
		 * 存储新的群数据
		 */
		synchronized (mapInsert) {
			// The queue lock is reentrant, so saveGroup can take it again. Holding it keeps the
			// timer from writing only part of the list.
			for (Group g : groups) {
					saveGroup(g);
	                mapCache.put(g.id, g);
			}
		}
		
		ct.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_GROUPS));
	}

	/**
	 * <br>说明:根据群id获取群对象
	 * <br>输入参数：id（群ID）
	 * <br>返回类型：Group
	 */
	public Group getGroup(String id) {
		// Returns null when no row with this id exists for the current user.
		loadAllGroups();
		return mapCache.get(id);
	}

	/**
	 * <br>说明:保存群对象
	 * <br>输入参数：g（群对象）
	 */
	public void saveGroup(Group g) {
		synchronized (mapInsert) {
			// Keyed by id, so several saves before a flush leave only the last one.
			mapInsert.put(g.id, g);
		}

		mapCache.put(g.id, g);
		
		if(ct != null)
			//发送广播刷新聊天界面群信息
			ct.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_GROUPS));
	}

	/**
	 * <br>说明:移除群
	 * <br>输入参数：id（群ID）
	 */
	public void removeGroup(String id) {
		// Flushes so a queued copy of this group is not inserted after the delete.
		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		// 从群表中删除该数据
		st.deleteByCondition("im_group", "[cur_user]=? AND [id]=?",
				new String[] { "" + MsgSyncCenter.getInstance(ct).getHttpUser(),
						id });
		mapCache.remove(id);
		
		MessageManager.getInstance(ct).delMessageById(id);
		NoticeManager.getInstance(ct).delChatNoticeHisWithSb(id);
		
		// 发送广播删除聊天记录
		Intent it = new Intent(IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE);
		it.putExtra("id", id);
		ct.sendBroadcast(it);
		ct.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_MSG_COUNT));
		
		// 发送广播退出群聊天时，让聊天界面销毁
		Intent exitIt = new Intent(IMPubConstant.ACTION_EXIT_GROUP);
		exitIt.putExtra("id", id);
		ct.sendBroadcast(exitIt);
	}

	private HashMap<String, Group> mapInsert;
	private static GroupManager groupManager = null;
	private static DBManager manager = null;
	private static Context ct;
	private static HashMap<String, Group> mapCache = new HashMap<String, Group>();

	/**
	 * <br>说明:启动计时器--保存群数据
	 * <br>每1000毫秒进行一次数据插入更新
	 */
	private void startTimer() {
		// The queue must exist before the timer's first run, 20 ms later, and before any save.
		mapInsert = new HashMap<String, Group>();
		// The first run is after 20 ms, then every 1000 ms. A run with an empty queue does
		// nothing. Reads and deletes of the table write the queue first (flush).
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				flush();
			}
		}, 20, 1000);
	}

	/**
	 * <br>说明:写入等待入库的群
	 */
	private void flush() {
		List<Group> tmp = new ArrayList<Group>();
		// The rows are written under the lock too, so a read that flushes first waits for a
		// write under way and then finds every row.
		synchronized (mapInsert) {
			// An empty queue means no database work at all.
			if (mapInsert.isEmpty())
				return;
			tmp.addAll(mapInsert.values());
			mapInsert.clear();

			for (Group g : tmp) {
				SQLiteTemplate st = SQLiteTemplate.getInstance(manager,
						false);
				ContentValues values = new ContentValues();
				values.put("cur_user", ""
						+ MsgSyncCenter.getInstance(ct).getHttpUser());
				values.put("id", g.id);
				values.put("name", g.name);
				values.put("type", g.type);
				values.put("creater", g.creater);
				// Deleting and then inserting acts as an insert-or-replace for each id and user
				// pair.
				st.deleteByCondition("im_group", "[id]=? and [cur_user]=?",
						new String[] { g.id,
								"" + MsgSyncCenter.getInstance(ct).getHttpUser() });
				st.insert("im_group", values);
			}
		}
	}
}
