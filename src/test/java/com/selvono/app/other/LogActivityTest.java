/*
 * Robolectric test of the hidden debug log. Repeated taps on the login screen's top view switch
 * debug mode on, and a further tap opens LogActivity. Its list picks up new LogUtil entries while
 * open, and its upload sends them to the stub server.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.data.db.LogDao;
import com.selvono.utils.LogUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The hidden debug log, switched on from the login screen, lists entries live and uploads them. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/**
	 * LogUtil.debug is static and survives between tests, so it is switched off after each one.
	 */
	@After
	public void debugOff() {
		LogUtil.debug = false;
	}

	/**
	 * Scans every adapter item as a LogDao.LogItem and compares its msg.
	 */
	private static boolean lists(ListView lv, String msg) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (msg.equals(((LogDao.LogItem) lv.getAdapter().getItem(i)).msg)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void switchOnListLiveAndUpload() throws Exception {
		Activity login = Flow.loginScreen();
		// one tap while it is off opens nothing
		login.findViewById(R.id.top_rl_view).performClick();
		Host.idle(100);
		assertTrue(!LogUtil.debug);
		// Five more taps after the first switch debug on, as the toast confirms.
		for (int i = 0; i < 5; i++) {
			login.findViewById(R.id.top_rl_view).performClick();
		}
		assertEquals("调试模式启动", Flow.toast());
		login.findViewById(R.id.top_rl_view).performClick();
		Activity log = Host.await(login, LogActivity.class, 2000);
		ListView lv = log.findViewById(R.id.lv_log);
		assertTrue(Flow.until(() -> lists(lv, "debug log started"), 5000));
		int before = lv.getAdapter().getCount();
		LogUtil.i("LogActivityTest", "an entry written while the log is open");
		assertTrue(Flow.until(() -> lists(lv, "an entry written while the log is open"), 5000));
		// Exactly one row is added for the new entry.
		assertEquals(before + 1, lv.getAdapter().getCount());
		log.findViewById(R.id.tv_upload).performClick();
		// Upload asks first in an AlertDialog; the positive button sends, and a toast reports
		// success.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Flow.toastSays("上传成功", 10000));
	}
}
