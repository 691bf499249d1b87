/*
 * Keeps the contacts: a static map filled from the im_user table on the first getInstance, plus a
 * built-in system user. saveUser updates the map at once and queues the user. A once-per-second
 * timer writes the queued users in a single transaction. getUserById never returns null; unknown
 * or empty ids get a placeholder.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.entity.User;
import com.selvono.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 通讯录 <br/>
 */
public class UserManager {
	/** 未知用户标识符 */
	public static final String UNKNOWN = "unknown";
	/**
	 * Created lazily; the first creation also loads all users.
	 */
	private static UserManager userManager = null;
	private static DBManager manager = null;
	/** 用户Map */
	private static HashMap<String, User> mapUser;

	/** 要插入的用户 */
	private HashMap<String, User> mapInsert;

	private UserManager(Context context) {
		manager = DBManager.getInstance(context);
		startTimer();
	}

	public static UserManager getInstance(Context context) {
		if (userManager == null) {
			userManager = new UserManager(context);
			// Runs after the constructor, so the timer is already scheduled, and mapUser is filled
			// before the instance is returned.
			userManager.loadAllUsers();
		}
		return userManager;
	}

	static {
		mapUser = new HashMap<String, User>();
	}

	/**
	 * The returned list is discarded; mapRow fills mapUser as a side effect.
	 */
	private void loadAllUsers() {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		st.queryForList(new SQLiteTemplate.RowMapper<User>() {
			@Override
			public User mapRow(Cursor cursor, int index) {
				String id = cursor.getString(cursor.getColumnIndex("user_id"));
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String imgUrl = cursor.getString(cursor.getColumnIndex("img"));
				String phone = cursor.getString(cursor.getColumnIndex("phone"));
				String telPhone = cursor.getString(cursor.getColumnIndex("tel"));
				String mail = cursor.getString(cursor.getColumnIndex("mail"));
				User user = new User(id, name, type, imgUrl, phone, telPhone, mail);
				mapUser.put(user.id, user);
				return user;
			}
		}, "SELECT [user_id],[type],[name],[img],[phone],[tel],[mail] FROM [im_user];", null);
		// Added after the load, so it overrides any stored user with that id. It is never queued,
		// so it stays out of the database.
		mapUser.put("kingnode", new User("kingnode", "系统消息", -1, ""));
	}

	/** 设置定时器 */
	private void startTimer() {
		// A plain HashMap; saveUser and the timer both synchronize on it.
		mapInsert = new HashMap<String, User>();
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				List<User> tmp = new ArrayList<User>();
				synchronized (mapInsert) {
					if (mapInsert.isEmpty())
						return;
					else {
						tmp.addAll(mapInsert.values());
						mapInsert.clear();
					}
				}
				// The whole batch shares one transaction. An exception rolls back all of it, but
				// the batch was already cleared from mapInsert, and the error is only logged.
				SQLiteDatabase database = manager.openDatabase();
				database.beginTransaction();
				SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
				try {
					for (User user : tmp) {
						ContentValues contentValues = new ContentValues();
						contentValues.put("user_id", user.id);
						contentValues.put("type", user.type);
						contentValues.put("name", user.getName());
						contentValues.put("img", user.imgUrl);
						contentValues.put("phone", user.phone);
						contentValues.put("tel", user.telPhone);
						contentValues.put("mail", user.mail);
						// Delete then insert replaces the row with the same user_id.
						st.deleteByCondition("im_user", "[user_id] = ?",
								new String[] { user.id });
						st.insert("im_user", contentValues);
					}
					database.setTransactionSuccessful();
				} catch (Exception e) {
					LogUtil.exception(e);
				} finally {
					database.endTransaction();
					st.closeDatabase(null);
				}
			}
		}, 20, 1000);
	}

	/** 保存一个用户 */
	public void saveUser(User user) {
		// The map is updated first, so getUserById returns the user before the database write
		// happens.
		mapUser.put(user.id, user);
		synchronized (mapInsert) {
			mapInsert.put(user.id, user);
		}
	}

	/** 根据id获取用户 */
	public User getUserById(String id) {
		if (id == null || "".equals(id)) {
			// The placeholder has name UNKNOWN and type 0. It is not cached, so each call builds a
			// new object.
			return new User(id, UNKNOWN, 0, "");
		} else {
			User user = mapUser.get(id);
			if (user == null)
				user = new User(id, UNKNOWN, 0, "");
			return user;
		}
	}

}
