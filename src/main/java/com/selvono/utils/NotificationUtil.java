/*
 * Shows and updates ongoing download notifications that carry a progress bar. setNotiType builds a
 * notification on the channel returned by createNotificationChannel, posts it under the caller's
 * id and keeps its builder in a map keyed by that id. updateNoti looks the builder up, sets the
 * new progress and a text with percentage and received size, and posts it again under the same id.
 * cancelNoti removes both the notification and the builder. The NotificationManager sits in a
 * static field set by setNotiType or createNotificationChannel, so updateNoti and cancelNoti
 * depend on one of those having run first.
 */
package com.selvono.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.panda.safe.R;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class NotificationUtil {
	private static NotificationUtil instance;
	
	/**
	 * Returns the stored instance, creating it when none is stored yet; the public constructor
	 * still allows separate instances with their own builder maps.
	 */
	public static NotificationUtil getInstance() {
		if (instance == null) {
			synchronized (NotificationUtil.class) {
				instance = new NotificationUtil();
			}
		}
		return instance;
	}

	private static NotificationManager myNotiManager;
	/**
	 * Builders keyed by String.valueOf(id), e.g. id 7 becomes "7"; posting again with the same id
	 * replaces the stored builder.
	 */
	private Map<String,NotificationCompat.Builder> mNotis = new HashMap<String,NotificationCompat.Builder>();
	public NotificationUtil() {
	}

	/**
	 * 显示带进度条的下载通知
	 * 
	 * @param mcontext
	 *            上下文对象
	 * @param nID
	 *            通知ID 用于取消时使用
	 * @param title
	 *            通知的标题
	 */
	
	public void setNotiType(Context mcontext, int nID, String title) {
		if (myNotiManager == null) {
			myNotiManager = (NotificationManager) mcontext
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		// Returns null below Android O, where the builder does not use a channel.
		String channel_id = createNotificationChannel(mcontext);

		NotificationCompat.Builder notibuilder = new NotificationCompat.Builder(mcontext,channel_id);

		// Progress starts at 0 of 100. Ongoing keeps the user from swiping it away, and alert-once
		// stops the later reposts under this id from sounding again.
		Notification notification = notibuilder.setContentTitle(title)
				.setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setTicker(mcontext.getResources().getString(R.string.download_start_prompt)
						+ title)
				.setProgress(100, 0, false).build();
		myNotiManager.notify(nID, notification);
		// Keeping the builder lets updateNoti reuse the title, icon and flags instead of
		// rebuilding them.
		mNotis.put(String.valueOf(nID), notibuilder);
	}

	/**
	 * 修改进度条的进度的比例
	 * 
	 * @param nId
	 *            通知ID
	 * @param totalSize
	 *            总进度值
	 * @param curentSize
	 *            当前所占进度值
	 */
	public void updateNoti(int nId, int totalSize, int curentSize) {
		// An id that was never shown, or was already cancelled, finds no builder and nothing is
		// posted.
		NotificationCompat.Builder noti = mNotis.get(String.valueOf(nId));
		if (noti != null) {
			String shc = getSHCollagen(totalSize, curentSize);
			noti.setProgress(totalSize, curentSize, false);
			// For total 200 and current 50 the percentage is "25%", and for current 1536 the size
			// reads "1.5K".
			noti.setContentText("正在下载" + shc+" 已接收"+formatFileLen(curentSize));
            myNotiManager.notify(nId, noti.build());
		}
	}

	/**
	 * 取消通知
	 * 
	 * @param nID
	 *            通知的ID
	 */
	public void cancelNoti(int nID) {
		myNotiManager.cancel(nID);
		mNotis.remove(String.valueOf(nID));
	}

	/**
	 * Thresholds differ: G applies from exactly 1 GiB, but M and K need strictly more than 1 MiB
	 * or 1 KiB. So 1048576 gives "1024.0K" and 1024 gives "1024B". String.format uses the default
	 * locale, so the decimal mark can vary.
	 */
	private static String formatFileLen(long fileLen) {
		String strReturn = "";
		if (fileLen >= 1024l * 1024l * 1024l) {
			strReturn = String.format("%.1fG", (fileLen * 1.0 / (1024l * 1024l * 1024l)));
		} else if (fileLen > 1024l * 1024l) {
			strReturn = String.format("%.1fM", (fileLen * 1.0 / (1024l * 1024l)));

		} else if (fileLen > 1024l) {
			strReturn = String.format("%.1fK", (fileLen * 1.0 / (1024l)));
		} else {
			strReturn = fileLen + "B";
		}
		return strReturn;
	}
	
	/**
	 * 通过总数和进度来获取百分比数据字符串
	 * 
	 * @param all
	 * @param pro
	 * @return
	 */
	private static  String getSHCollagen(long all, float pro) {
		// Computes pro*100/all rounded half up to two places, then cuts off at the decimal point.
		// For 1 of 3, 33.33 gives "33%"; for 2 of 3, 66.67 gives "66%". Negative input or pro
		// above all returns "" with no percent sign. With 0 of 0 the division throws, is caught,
		// and the result is just "%".
		String sCollagen = "";
		if (all >= 0 && pro >= 0 && all >= pro) {
			double dPro = pro * 100;
			double dALl = all;
			String sPropreation = null;
			try {
				BigDecimal bdPro = new BigDecimal(dPro + "");
				BigDecimal bdALl = new BigDecimal(dALl + "");
				BigDecimal result = bdPro.divide(bdALl, 2, BigDecimal.ROUND_HALF_UP);
				sCollagen = sPropreation = result.toString();
				if (sPropreation.indexOf(".") > 0) {
					sCollagen = sPropreation.substring(0, sPropreation.indexOf("."));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			sCollagen = sCollagen + "%";
		}
		return sCollagen;
	}

	/**
	 * From O on, it registers the fixed channel on every call and repoints the shared manager
	 * field, then returns the channel id. Below O it returns null and touches nothing.
	 */
	public static  String createNotificationChannel(Context context) {
		//只在Android O之上需要渠道
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String id ="channelId" ;
			CharSequence name = "channelName";
			String description = "channelDescription";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(id, name, importance);
			mChannel.setDescription(description);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			myNotiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			myNotiManager.createNotificationChannel(mChannel);
			return id;
		} else {
			return null;
		}
	}

}
