/*
 * Records which contact ids the current user has added, one im_contact row per (cur_user,
 * contact_id) pair. addContact counts matching rows first and inserts only when there are none.
 * One shared instance exists, built with the first context passed in.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.msgsync.MsgSyncCenter;

/**
 * 好友管理器：记录当前用户已添加的好友（im_contact）
 */
public class ContactManager {

	private static ContactManager contactManager = null;
	private final DBManager manager;
	private final Context ct;

	private ContactManager(Context context) {
		// Keeps the application context, so the shared instance does not hold on to an activity.
		ct = context == null ? null : context.getApplicationContext();
		manager = DBManager.getInstance(context);
	}

	public static synchronized ContactManager getInstance(Context context) {
		if (contactManager == null) {
			contactManager = new ContactManager(context);
		}
		return contactManager;
	}

	/**
	 * 添加好友（已存在则不重复添加）
	 */
	public void addContact(String userId) {
		// Prefixing with "" turns whatever getHttpUser returns into a String, and that text
		// becomes the cur_user key.
		String curUser = "" + MsgSyncCenter.getInstance(ct).getHttpUser();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		Integer count = st.queryForObject(new SQLiteTemplate.RowMapper<Integer>() {
			@Override
			public Integer mapRow(Cursor cursor, int index) {
				return cursor.getInt(0);
			}
		}, "SELECT COUNT(*) FROM [im_contact] WHERE [cur_user]=? AND [contact_id]=?", new String[] { curUser, userId });
		// A null or zero count means not yet added; a repeated call for the same user and id does
		// nothing.
		if (count != null && count > 0) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("cur_user", curUser);
		values.put("contact_id", userId);
		st.insert("im_contact", values);
	}
}
