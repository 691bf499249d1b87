/*
 * Robolectric tests of New_BuiltActivity's grid. Each test logs in through Host.login and opens
 * the screen with an explicit intent. It then compares the grid's titles, read by
 * MainFragmentActivityTest.titles, with what the account gets from the stub server. The first test
 * waits for the module packages to be unpacked and taps grid items. It checks the htmlPath each
 * started intent carries, then closes the screen with its button.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.app.main.view.MainFragmentActivityTest;
import com.selvono.net.FilePathUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

/** The "new" grid: up to the first nine functions (not the home package), their packages fetched, each opening its page. */
@RunWith(RobolectricTestRunner.class)
public class New_BuiltActivityTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	/**
	 * Clears static state before each test; the stub server is not reset here.
	 */
	@Before
	public void fresh() {
		Host.freshProcess();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/**
	 * The index.html of a module folder inside the unzip directory.
	 */
	private static File page(String folder) {
		return new File(FilePathUtils.getInstance().getDefaultUnzipFile(), folder + "/index.html");
	}

	/**
	 * Clicks item i with its child view, idles, and returns the next intent the application
	 * started, or null.
	 */
	private static Intent tap(GridView grid, int i) throws Exception {
		Thread.sleep(850); // taps closer than 800 ms are dropped as one double tap
		grid.performItemClick(grid.getChildAt(i), i, i);
		Host.idle(100);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void firstNineFunctionsFetchTheirPagesAndOpenThem() throws Exception {
		Activity home = Host.login("zhangsan", "123456");
		Activity screen = Host.start(new Intent(home, New_BuiltActivity.class));
		GridView grid = screen.findViewById(R.id.add_gridview_new_built);
		assertEquals(List.of("日程", "任务", "工作日志", "通讯录", "消息", "客户地图", "签到", "客户", "活动"), MainFragmentActivityTest.titles(grid));
		// Up to 200 rounds of idling and 20 ms sleeps until the workLog and signRecord pages
		// exist; a timeout does not fail here, the later asserts do.
		for (int i = 0; i < 200 && !(page("workLog").exists() && page("signRecord").exists()); i++) {
			Host.idle(50);
			Thread.sleep(20);
		}

		// Index 2, the third title, opens the workLog page in a WebViewActivity.
		Intent open = tap(grid, 2);
		assertEquals("file://" + page("workLog").getPath(), open.getStringExtra("htmlPath"));
		assertEquals(WebViewActivity.class.getName(), Host.start(open).getClass().getName());
		// a function with a package opens its page, sign-in included
		assertEquals("file://" + page("signRecord").getPath(), tap(grid, 6).getStringExtra("htmlPath"));

		// The screen's button finishes it.
		screen.findViewById(R.id.new_built_button).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void accountWithOneFunctionShowsItAlone() throws Exception {
		// An account with a single function shows a grid of one title.
		Activity home = Host.login("fuwu", "123456");
		GridView grid = Host.start(new Intent(home, New_BuiltActivity.class)).findViewById(R.id.add_gridview_new_built);
		assertEquals(List.of("价格审批"), MainFragmentActivityTest.titles(grid));
	}
}
