package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selvono.access.js.KndFunc;
import com.selvono.remind.RemindService;
import com.selvono.remind.RemindUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.StubServer;

/** Schedule reminders set by the page through the bridge are stored and notified by RemindService at their time. */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	private static Notification reminder(NotificationManager nm) {
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if ("拜访西湖贸易".equals(String.valueOf(shadowOf(n).getContentText()))) {
				return n;
			}
		}
		return null;
	}

	@Test
	public void remindersAreKeptAndNotifiedAtTheirTime() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity home = Flow.login(Flow.loginScreen(), "zhangsan", "123456");
		KndFunc knd = (KndFunc) Flow.bridge(home, "kndfunc");
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// keep clear of a minute's end, so "now" stays the same minute until the service looks
		while (new Date().getSeconds() >= 50) {
			Thread.sleep(500);
		}
		long now = System.currentTimeMillis();
		String alarm = minute.format(new Date(now));
		String later = minute.format(new Date(now + 3600000L));
		knd.remind("{\"startTime\":\"" + minute.format(new Date(now + 600000L)) + "\",\"subject\":\"拜访西湖贸易\",\"isAlert\":\"1\",\"alertMinutes\":\"10\"}");
		knd.remind("{\"startTime\":\"" + minute.format(new Date(now + 4200000L)) + "\",\"subject\":\"周会\",\"isAlert\":\"1\",\"alertMinutes\":\"10\"}");
		// a schedule without an alert is not kept
		knd.remind("{\"startTime\":\"" + minute.format(new Date(now + 7800000L)) + "\",\"subject\":\"不提醒\",\"isAlert\":\"0\",\"alertMinutes\":\"10\"}");
		// nor one whose alert has no minutes (the page goes on)
		knd.remind("{\"startTime\":\"" + minute.format(new Date(now + 7800000L)) + "\",\"subject\":\"无分钟\",\"isAlert\":\"1\"}");
		assertEquals("拜访西湖贸易", RemindUtil.getRemindEvent(app, alarm).getDescription());
		assertEquals("周会", RemindUtil.getRemindEvent(app, later).getDescription());
		assertNull(RemindUtil.getRemindEvent(app, minute.format(new Date(now + 7200000L))));

		// the service the application started looks every minute, the first time after 3 s
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (started != null && !RemindService.class.getName().equals(started.getComponent().getClassName()));
		assertNotNull(started);
		RemindService service = Robolectric.buildService(RemindService.class, started).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Flow.until(() -> reminder(nm) != null, 8000));
		Notification n = reminder(nm);
		// tapping it opens the app's start screen
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
		service.onDestroy();
	}
}
