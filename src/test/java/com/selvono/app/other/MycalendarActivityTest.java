package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.haibuzou.datepicker.calendar.views.MonthView;
import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.net.FilePathUtils;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;

import stubserver.StubServer;

/** My calendar lists a day's entries from the server and opens an entry's detail page. */
@RunWith(RobolectricTestRunner.class)
public class MycalendarActivityTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	private static String subjects(ListView lv) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			b.append(((JSONObject) lv.getAdapter().getItem(i)).optString("subject")).append(';');
		}
		return b.toString();
	}

	/** Taps a day of the shown month on the month view, as a finger does. */
	private static void tapDay(MonthView mv, Calendar day) {
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		int index = day.get(Calendar.DAY_OF_MONTH) - 1 + first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		float x = (index % 7 + 0.5f) * mv.getWidth() / 7f;
		float y = (index / 7 + 1.5f) * mv.getHeight() / 7f;
		// a moment after any earlier tap, or the gesture detector takes the two for a double tap
		Host.idle(android.view.ViewConfiguration.getDoubleTapTimeout() + 100);
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void dayEntriesAndDetailPage() throws Exception {
		Activity home = Flow.login(Flow.loginScreen(), "zhangsan", "123456");
		// the work-bench (through its manifest entry) fetches the module packages; its calendar row opens the calendar
		Activity bench = Host.start(new Intent(home, com.selvono.app.main.view.MainFragmentActivity.class));
		bench.findViewById(R.id.calendar_layout).performClick();
		Activity cal = Host.await(bench, MycalendarActivity.class, 2000);
		ListView lv = cal.findViewById(R.id.data_calendar);
		assertTrue(Flow.until(() -> lv.getAdapter().getCount() == 3, 15000));
		assertEquals("晨会;拜访客户：西湖贸易;提交周报;", subjects(lv));
		// once the packages are down, a 日程 row opens its detail page
		File page = new File(FilePathUtils.getInstance().getDefaultUnzipFile() + "/schedule/index.html");
		assertTrue(Flow.until(page::exists, 10000));
		// its spoken subject plays: fetched once, the button animates, and shows the stop icon when done
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
		View row = lv.getAdapter().getView(0, null, lv);
		android.widget.Button play = row.findViewById(R.id.title_item_button);
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals("3\"", play.getText().toString());
		play.performClick();
		assertTrue(Flow.until(() -> play.getCompoundDrawables()[0] instanceof android.graphics.drawable.AnimationDrawable, 15000));
		Host.idle(3500);
		assertTrue(!(play.getCompoundDrawables()[0] instanceof android.graphics.drawable.AnimationDrawable));
		lv.performItemClick(null, 0, 0);
		Activity detail = Host.await(cal, WebViewActivity.class, 2000);
		assertTrue(detail.getIntent().getStringExtra("htmlPath").endsWith("/schedule/index.html#!/scheduleDetail/s1"));

		// tomorrow holds a birthday; a day with nothing shows the empty picture
		MonthView mv = cal.findViewById(R.id.dp_month_view);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		if (day.get(Calendar.DAY_OF_MONTH) == 1) {
			cal.findViewById(R.id.dp_next_month).performClick();
		}
		tapDay(mv, day);
		assertTrue(Flow.until(() -> subjects(lv).equals("李四;"), 15000));
		day.add(Calendar.DAY_OF_MONTH, 1);
		if (day.get(Calendar.DAY_OF_MONTH) == 1) {
			cal.findViewById(R.id.dp_next_month).performClick();
		}
		tapDay(mv, day);
		assertTrue(Flow.until(() -> cal.findViewById(R.id.data_calendar_img).getVisibility() == View.VISIBLE, 15000));
		assertEquals(View.GONE, lv.getVisibility());
	}
}
