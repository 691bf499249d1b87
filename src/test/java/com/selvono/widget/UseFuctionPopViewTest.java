/*
 * Exercises the work tab's shortcut editor end to end: a click on the main screen opens the editor
 * popup, and the test lays the popup out by hand. It then drags the first function from the lower
 * grid onto the second shortcut and checks both grids and the work tab. After closing the editor
 * it polls the server until the new order is saved, and starts the main screen again to see that
 * order come back. The server is started once for the class, and the app and server are reset
 * before each test.
 */
package com.selvono.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.app.main.view.MainFragmentActivityTest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/** The shortcut editor of the work tab: a function dragged onto a shortcut takes its place, on the server too. */
@RunWith(RobolectricTestRunner.class)
public class UseFuctionPopViewTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void reset() throws Exception {
		// Both resets run before every test, so each one starts from the same app and server
		// state.
		Host.freshProcess();
		StubServer.reset();
	}

	/**
	 * Coordinates are relative to the given view; down time equals event time and meta state is 0.
	 * The event is recycled after dispatch because obtain hands out pooled instances.
	 */
	private static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Window coordinates let a point in one grid be expressed in another grid's frame.
	 */
	private static int[] at(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		return xy;
	}

	@Test
	public void draggedFunctionReplacesShortcutAndTheOrderComesBackAfterRestart() throws Exception {
		Activity home = Host.login("zhangsan", "123456");
		Activity main = MainFragmentActivityTest.main(home);
		main.findViewById(R.id.chang_image_layout).performClick();
		Host.idle(1500);
		// The editor is found as the application's most recently shown popup, after the idle lets
		// it appear.
		PopupWindow editor = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(editor instanceof UseFuctionPopView && editor.isShowing());
		// the window system lays the full-screen popup out
		View content = editor.getContentView();
		int w = main.getResources().getDisplayMetrics().widthPixels, h = main.getResources().getDisplayMetrics().heightPixels;
		content.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		content.layout(0, 0, w, h);
		// Without the layout above, grid children would have no bounds, and the touch points taken
		// from them below would be meaningless.
		GridView tabs = content.findViewById(R.id.main_tab_gridview);
		YiDongGridview all = content.findViewById(R.id.main_tab_add_gridview);
		assertEquals(List.of("日程", "客户地图", "签到", "任务"), MainFragmentActivityTest.titles(tabs));
		assertEquals(List.of("工作日志", "通讯录", "消息", "客户", "活动"), MainFragmentActivityTest.titles(all));

		// long press 工作日志 and drop it on the second shortcut
		View from = all.getChildAt(0), to = tabs.getChildAt(1);
		// getLeft and getTop are relative to the grid, so this presses the centre of its first
		// cell.
		touch(all, MotionEvent.ACTION_DOWN, from.getLeft() + from.getWidth() / 2f, from.getTop() + from.getHeight() / 2f);
		// The long click is invoked directly instead of waiting out a long-press timeout; the DOWN
		// above gives the drag its start point.
		all.getOnItemLongClickListener().onItemLongClick(all, from, 0, 0);
		// The target cell's window centre minus the source grid's origin gives that centre in the
		// source grid's frame. For example, a cell at window x 270 and 180 wide, over a grid at x
		// 0, gives x = 360.
		float x = at(to)[0] - at(all)[0] + to.getWidth() / 2f, y = at(to)[1] - at(all)[1] + to.getHeight() / 2f;
		touch(all, MotionEvent.ACTION_MOVE, x, y);
		touch(all, MotionEvent.ACTION_UP, x, y);
		Host.idle(100);
		// The dragged function takes the second shortcut's place, and the displaced shortcut drops
		// into the slot the dragged function left.
		assertEquals(List.of("日程", "工作日志", "签到", "任务"), MainFragmentActivityTest.titles(tabs));
		assertEquals(List.of("客户地图", "通讯录", "消息", "客户", "活动"), MainFragmentActivityTest.titles(all));
		// the work tab follows at once
		assertEquals(List.of("日程", "工作日志", "签到", "任务"), MainFragmentActivityTest.titles(main.findViewById(R.id.nihao)));
		content.findViewById(R.id.work_hide_add_txt).performClick();
		Host.idle(1500);

		// the server keeps the new order; a new start of the main screen reads it back
		String saved = "";
		// Saving happens in the background, so this polls up to 100 times at 30 ms intervals until
		// the response mentions f3.
		for (int i = 0; i < 100 && !saved.contains("f3"); i++) {
			Thread.sleep(30);
			saved = new OkHttpClient().newCall(new Request.Builder().url("https://api.mobile-office.example/xweb/v1/profiles/my_general_functions").build()).execute().body().string();
		}
		// Spaces are stripped so JSON formatting cannot fail the match, and the body serves as the
		// failure message.
		assertTrue(saved, saved.replace(" ", "").contains("[{\"fid\":\"f1\"},{\"fid\":\"f3\"},{\"fid\":\"f7\"},{\"fid\":\"f2\"}]"));
		main.finish();
		Activity again = MainFragmentActivityTest.main(home);
		assertEquals(List.of("日程", "工作日志", "签到", "任务"), MainFragmentActivityTest.titles(again.findViewById(R.id.nihao)));
	}
}
