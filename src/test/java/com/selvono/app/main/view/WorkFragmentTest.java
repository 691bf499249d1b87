package com.selvono.app.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.haibuzou.datepicker.calendar.views.MonthView;
import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.app.other.WebViewActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/** The work tab of the main screen: shortcuts, today's schedule from the server and the row actions. */
@RunWith(RobolectricTestRunner.class)
public class WorkFragmentTest {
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
		Host.freshProcess();
		StubServer.reset();
	}

	private static List<String> subjects(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			if (row instanceof JSONObject) {
				out.add(((JSONObject) row).optString("subject"));
			}
		}
		return out;
	}

	private static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Swipes the list row of the given subject to the left, as a finger does; returns the action sheet. */
	private static View swipe(ListView list, String subject) {
		int pos = subjects(list).indexOf(subject) + list.getHeaderViewsCount();
		list.setSelection(pos);
		Host.idle(100);
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.8f;
		PopupWindow before = latestPopup();
		// a touch while another row's menu is open only closes that menu: then swipe again
		for (int i = 0; i < 2 && latestPopup() == before; i++) {
			touch(list, MotionEvent.ACTION_DOWN, x, y);
			touch(list, MotionEvent.ACTION_MOVE, x - 60, y);
			touch(list, MotionEvent.ACTION_MOVE, x - 200, y);
			touch(list, MotionEvent.ACTION_UP, x - 200, y);
			Host.idle(100);
		}
		return latestPopup().getContentView();
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Lays a popup's content out at the screen's width, as the window system does when it shows it. */
	private static void layOut(View content) {
		int w = content.getResources().getDisplayMetrics().widthPixels;
		content.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		content.layout(0, 0, w, content.getMeasuredHeight());
	}

	/** Taps a day in the month view of the calendar popup. */
	private static void pick(MonthView month, Calendar day) {
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
		float cw = month.getWidth() / 7f, ch = month.getHeight() / 7f;
		float x = cw * (cell % 7) + cw / 2, y = ch * (cell / 7 + 1) + ch / 2;
		Host.idle(500); // a separate tap, not the second half of a double tap
		touch(month, MotionEvent.ACTION_DOWN, x, y);
		touch(month, MotionEvent.ACTION_UP, x, y);
		Host.idle(100);
	}

	private static Intent started() {
		Host.idle(50);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** What the page hears once it has loaded: the javascript: call the screen makes. */
	private static String heard(Intent intent) throws Exception {
		Activity page = Host.start(intent);
		WebView web = page.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().onPageFinished(web, intent.getStringExtra("htmlPath"));
		return shadowOf(web).getLastLoadedUrl();
	}

	private static String today(String day) throws Exception {
		Request req = new Request.Builder().url("https://api.mobile-office.example/xweb/v1/my_schedules/today?today=" + day).build();
		return new OkHttpClient().newCall(req).execute().body().string();
	}

	@Test
	public void shortcutsAndTodaysScheduleFromServerOpenTheirPages() throws Exception {
		Activity main = MainFragmentActivityTest.main(Host.login("zhangsan", "123456"));
		GridView shortcuts = main.findViewById(R.id.nihao);
		// the server's three shortcuts, filled up to four from the local functions not shown yet
		assertEquals(List.of("日程", "客户地图", "签到", "任务"), MainFragmentActivityTest.titles(shortcuts));
		ListView list = main.findViewById(R.id.date_list);
		// today's schedule is a request of its own, answered after the shortcuts or before them
		for (int i = 0; i < 100 && subjects(list).isEmpty(); i++) {
			Host.idle(50);
			Thread.sleep(20);
		}
		assertEquals(List.of("晨会", "拜访客户：西湖贸易", "提交周报"), subjects(list));

		// a schedule row opens the schedule module's detail page with the row's id as argument
		list.performItemClick(null, 1, 1);
		Intent detail = started();
		assertTrue(detail.getStringExtra("htmlPath").endsWith("/schedule/index.html#!/scheduleDetail/s1"));
		assertEquals("javascript:goScheduleDetail({\"id\":\"s1\"});", heard(detail));
		// a task row opens the task module
		list.performItemClick(null, 3, 3);
		assertEquals("javascript:toDetail({\"id\":\"s3\"});", heard(started()));

		// a shortcut opens its module: the calendar screen for the schedule
		shortcuts.performItemClick(null, 0, 0);
		assertEquals("com.selvono.app.other.MycalendarActivity", started().getComponent().getClassName());
	}

	@Test
	public void swipeActionsChangeTheScheduleOnTheServer() throws Exception {
		Activity main = MainFragmentActivityTest.main(Host.login("zhangsan", "123456"));
		ListView list = main.findViewById(R.id.date_list);

		// edit, turn into an activity, set a task: each opens its module page with the row
		int[] actions = { R.id.editing_crm, R.id.turn_activity, R.id.set_task };
		String[] pages = { "/schedule/index.html#!/scheduleEdit/s1", "/activity/index.html#!/nativeAdd/1/s1", "/taskManage/index.html#!/nativeAdd/1/s1" };
		String[] calls = { "javascript:toEditSchedule({", "javascript:toAdd({", "javascript:toAdd({" };
		for (int i = 0; i < actions.length; i++) {
			swipe(list, "晨会").findViewById(actions[i]).performClick();
			Intent page = started();
			assertTrue(page.getStringExtra("htmlPath").endsWith(pages[i]));
			String call = heard(page);
			assertTrue(call, call.startsWith(calls[i]) && call.contains("\"id\":\"s1\"") && call.endsWith("});"));
		}

		// postpone: today is refused, tomorrow moves the row to that day on the server
		swipe(list, "晨会").findViewById(R.id.later_crm).performClick();
		PopupWindow calendar = latestPopup();
		MonthView month = calendar.getContentView().findViewById(R.id.month_calendar);
		layOut(calendar.getContentView());
		Calendar day = Calendar.getInstance();
		pick(month, day);
		assertEquals(main.getString(R.string.select_today_after), ShadowToast.getTextOfLatestToast());
		assertTrue(calendar.isShowing());
		day.add(Calendar.DAY_OF_MONTH, 1);
		if (day.get(Calendar.DAY_OF_MONTH) == 1) {
			month.showNextMonth();
		}
		pick(month, day);
		for (int i = 0; i < 100 && subjects(list).contains("晨会"); i++) {
			Host.idle(50);
			Thread.sleep(20);
		}
		assertFalse(calendar.isShowing());
		assertEquals(List.of("拜访客户：西湖贸易", "提交周报"), subjects(list));
		String tomorrow = String.format("%tF", day);
		assertTrue(today(tomorrow).contains("\"myScheduleId\":\"s1\""));

		// progress keeps the task, finish removes it; delete removes the activity
		swipe(list, "提交周报").findViewById(R.id.progress).performClick();
		swipe(list, "提交周报").findViewById(R.id.over).performClick();
		for (int i = 0; i < 100 && subjects(list).contains("提交周报"); i++) {
			Host.idle(50);
			Thread.sleep(20);
		}
		swipe(list, "拜访客户：西湖贸易").findViewById(R.id.delete_crm).performClick();
		for (int i = 0; i < 100 && subjects(list).size() > 0; i++) {
			Host.idle(50);
			Thread.sleep(20);
		}
		assertEquals(List.of(), subjects(list));
		String left = today(String.format("%tF", Calendar.getInstance()));
		assertFalse(left, left.contains("s2") || left.contains("s3"));
	}

	@Test
	public void swipingAnotherRowWhileADeleteIsUnderWayRemovesTheDeletedRow() throws Exception {
		Activity main = MainFragmentActivityTest.main(Host.login("zhangsan", "123456"));
		ListView list = main.findViewById(R.id.date_list);
		View delete = swipe(list, "拜访客户：西湖贸易").findViewById(R.id.delete_crm);
		PopupWindow before = latestPopup();
		delete.performClick();
		// another row is swiped before the server's answer comes (the first touch closes the open row)
		int pos = subjects(list).indexOf("提交周报") + list.getHeaderViewsCount();
		list.setSelection(pos);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom()); // at once, without running the main looper
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.8f;
		for (int i = 0; i < 2 && latestPopup() == before; i++) {
			touch(list, MotionEvent.ACTION_DOWN, x, y);
			touch(list, MotionEvent.ACTION_MOVE, x - 60, y);
			touch(list, MotionEvent.ACTION_MOVE, x - 200, y);
			touch(list, MotionEvent.ACTION_UP, x - 200, y);
		}
		assertTrue(latestPopup() != before);
		for (int i = 0; i < 100 && subjects(list).size() > 2; i++) {
			Host.idle(50);
			Thread.sleep(20);
		}
		assertEquals(List.of("晨会", "提交周报"), subjects(list));
	}
}
