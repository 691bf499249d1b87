package com.selvono.app.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FilePathUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

/** The zip updater: on each resume it fetches the module packages that are missing or marked for update. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@Before
	public void fresh() {
		Host.freshProcess();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	private static File page(String folder) {
		return new File(FilePathUtils.getInstance().getDefaultUnzipFile(), folder + "/index.html");
	}

	private static long fetches(String zip) throws Exception {
		return Files.readAllLines(new File("target/stubserver/server.log").toPath()).stream().filter(l -> l.contains(zip)).count();
	}

	private static void awaitDialogGone() throws Exception {
		// the progress dialog stays while any package is on its way
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Host.idle(50);
			Thread.sleep(20);
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void fetchesMissingAndMarkedPackagesOnResume() throws Exception {
		// wangwu's modules include one with a web address and no package, which the updater skips,
		// and one whose package name has a second "_"
		Activity home = Host.login("wangwu", "123456");
		String[] folders = { "schedule", "taskManage", "workLog", "contacts", "message", "customerMap", "signRecord", "customer", "activity", "priceApproval", "plan" };
		for (String f : folders) {
			assertFalse(f, page(f).exists());
		}
		Activity updater = Host.start(new Intent(home, MainActivity.class));
		awaitDialogGone();
		for (String f : folders) {
			assertTrue(f, page(f).exists());
		}

		// a package marked for update (as the login marks a changed one) is fetched again and unmarked
		// when the updater next starts
		ContentValues mark = new ContentValues();
		mark.put("isUpdate", "true");
		DataSupport.updateAll(ModuleFunc.class, mark, "key = ?", "workLog");
		Files.write(page("workLog").toPath(), "old".getBytes());
		long planFetches = fetches("visit_plan.zip");
		updater.finish();
		updater = Host.start(new Intent(home, MainActivity.class));
		awaitDialogGone();
		// the package whose name has two "_" is on the phone already: not fetched again
		assertEquals(planFetches, fetches("visit_plan.zip"));
		assertTrue(new String(Files.readAllBytes(page("workLog").toPath()), "UTF-8").contains("<html"));
		assertEquals("", DataSupport.where("key = ?", "workLog").findFirst(ModuleFunc.class, false).getIsUpdate());

		// back asks whether to log out
		updater.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle(100);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), updater.getString(R.string.common_a_logout_msg)));
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
