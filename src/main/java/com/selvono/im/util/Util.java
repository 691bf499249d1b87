/*
 * Adds chat notifications to the inherited utilities: notifyChatMsg turns an IMMessage into a
 * title, a text and a jump intent, and both notify overloads build and post a notification whose
 * tap starts the given intent. Chat messages share one id, so each new one replaces the previous
 * notification until cancelChatMsgNotify removes it.
 */
package com.selvono.im.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.selvono.data.PreferenceUtils;
import com.selvono.im.activity.ChatMsgNotifyJumperActivity;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.utils.NotificationUtil;
import com.selvono.utils.PubConstant;
import com.panda.safe.R;

import org.json.JSONObject;

/**
 * 同 {@link com.selvono.utils.Util}（IM 调用者使用的名字），另有通知栏提醒。
 */
public class Util extends com.selvono.utils.Util {
	/** 聊天消息通知的 id */
	private static final int CHAT_NOTIFY_ID = 100;
	/** 未指定 id 的系统通知 */
	private static final int DEFAULT_NOTIFY_ID = 200;

	/** 新聊天消息的通知，点击后经 ChatMsgNotifyJumperActivity 打开聊天 */
	public static void notifyChatMsg(Context context, IMMessage msg) {
		if (msg == null || msg.content == null) {
			return;
		}
		JSONObject c = msg.content;
		String mk = c.optString("mk", "chat");
		// mk selects the chat kind carried to the jump activity: fixGroup gives 1, group gives 2,
		// and chat or any other value gives 0.
		int chatType = "fixGroup".equals(mk) ? 1 : "group".equals(mk) ? 2 : 0;
		// One-to-one chats are opened by the sender's id, group chats by the target id.
		String id = chatType == 0 ? msg.senderId : msg.targetId;
		// Falls back to the raw sender id when the user is unknown or has no name.
		String name = msg.senderId;
		User user = UserManager.getInstance(context).getUserById(msg.senderId);
		if (user != null && user.getName() != null) {
			name = user.getName();
		}
		String type = c.optString("type", "IM_txt");
		// Only text messages show their body; other types show a generic line.
		String text = "IM_txt".equals(type) ? c.optString("content", "")
				: context.getString(R.string.common_a_new_chat_msg);
		Intent intent = new Intent(context, ChatMsgNotifyJumperActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("type_", type);
		intent.putExtra("type", chatType);
		notify(context, null, name, text, intent, CHAT_NOTIFY_ID);
	}

	public static void cancelChatMsgNotify(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancel(CHAT_NOTIFY_ID);
		}
	}

	public static void notify(Context context, Bitmap largeIcon, String title, String text, Intent target) {
		notify(context, largeIcon, title, text, target, DEFAULT_NOTIFY_ID);
	}

	/** 发通知，点击打开 target */
	public static void notify(Context context, Bitmap largeIcon, String title, String text, Intent target, int id) {
		String channel = NotificationUtil.createNotificationChannel(context);
		// This modifies the caller's intent; the new-task flag lets the activity start from
		// outside an activity.
		target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification id doubles as the request code, and FLAG_UPDATE_CURRENT replaces the
		// extras of an earlier PendingIntent with that code, so tapping the chat notification
		// opens the latest chat.
		PendingIntent pi = PendingIntent.getActivity(context, id, target,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder b = new NotificationCompat.Builder(context, channel)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text)
				.setTicker(text).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentIntent(pi);
		if (largeIcon != null) {
			b.setLargeIcon(largeIcon);
		}
		// Sound, vibration and lights follow the preference, which counts as on when never set.
		if (PreferenceUtils.getInstance().getBoolean(PubConstant.MSG_SOUND_NOTIFY, true)) {
			b.setDefaults(android.app.Notification.DEFAULT_ALL);
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, b.build());
	}
}
