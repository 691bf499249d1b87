package com.selvono.app.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.access.js.KndFunc;
import com.selvono.app.other.EditpeopleActivity;
import com.selvono.app.other.MycalendarActivity;
import com.selvono.app.other.SettingActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.entity.ModuleFunc;
import com.selvono.im.activity.AddressBookActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The native main screen, started through its manifest entry after a password login as zhangsan. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentActivityTest {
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

	/** Logs in, opens the main screen as the host would and waits until the work tab has loaded. */
	public static Activity main(Activity from) throws Exception {
		Activity main = Host.start(new Intent(from, MainFragmentActivity.class));
		for (int i = 0; i < 100 && ((GridView) main.findViewById(R.id.nihao)).getCount() == 0; i++) {
			Host.idle(50);
			Thread.sleep(30);
		}
		Host.idle(100);
		return main;
	}

	/** The activity the screen asked for last, started as the system would. */
	static Activity next() throws Exception {
		Host.idle(50);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : Host.start(intent);
	}

	public static List<String> titles(GridView grid) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < grid.getCount(); i++) {
			out.add(((ModuleFunc) grid.getItemAtPosition(i)).getTitle());
		}
		return out;
	}

	@Test
	public void tabsSideMenuMoreGridAndBadges() throws Exception {
		Activity home = Host.login("zhangsan", "123456");
		// the home page reports counts through the bridge, as its script does
		KndFunc bridge = (KndFunc) shadowOf((WebView) home.findViewById(R.id.webview)).getJavascriptInterface("kndfunc");
		bridge.countNews("{\"type\":\"1\",\"shortCode\":\"taskManage\",\"news\":\"3\"}");
		bridge.countNews("{\"type\":\"1\",\"shortCode\":\"message\",\"news\":\"2\"}");
		MainFragmentActivity main = (MainFragmentActivity) main(home);

		// badges and the profile in the side menu
		assertEquals(View.VISIBLE, main.findViewById(R.id.leftconut_new).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.approval_layout).getVisibility());
		assertEquals("张三", ((android.widget.TextView) main.findViewById(R.id.desktop_top_name)).getText().toString());

		// second tab: the modules of the server, each with its functions
		main.findViewById(R.id.main_contact_bt).performClick();
		Host.idle(100);
		ListView modules = main.findViewById(R.id.application_list);
		assertTrue(modules.isShown());
		assertTrue(Host.texts(main).contains("日常办公"));
		modules.setSelection(1); // scrolled to the next module
		Host.idle(100);
		assertTrue(Host.texts(main).contains("客户管理"));
		main.findViewById(R.id.main_word_bt).performClick();
		Host.idle(100);
		assertFalse(modules.isShown());
		assertTrue(main.findViewById(R.id.nihao).isShown());

		// side menu entries: each opens its screen and the menu closes behind it
		int[] entries = { R.id.calendar_layout, R.id.contacts_layout, R.id.exit_linear, R.id.desktop_top_layout, R.id.test_layout };
		Class<?>[] screens = { MycalendarActivity.class, AddressBookActivity.class, SettingActivity.class, EditpeopleActivity.class, WebViewActivity.class };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(R.id.chieffeed_flip).performClick();
			assertTrue(main.getSlidingMenu().isMenuShowing());
			main.findViewById(entries[i]).performClick();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			Host.idle(900);
			assertFalse(main.getSlidingMenu().isMenuShowing());
			if (i == entries.length - 1) {
				assertTrue(started.getStringExtra("htmlPath").endsWith("/taskManage/index.html"));
			}
		}

		// the more grid: every function but the home package; a tap opens the function's "new" page
		main.findViewById(R.id.main_me_bt).performClick();
		Host.idle(900);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_more_layout).getVisibility());
		GridView more = main.findViewById(R.id.more_gridview);
		assertEquals(List.of("日程", "任务", "工作日志", "通讯录", "消息", "客户地图", "签到", "客户", "活动"), titles(more));
		more.performItemClick(null, 2, 2);
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(page.getStringExtra("htmlPath").endsWith("/workLog/index.html"));
		assertEquals("gotoNewPage", page.getStringExtra("sCallback"));
		Host.idle(900);
		assertEquals(View.GONE, main.findViewById(R.id.main_more_layout).getVisibility());

		// the message count turned the bell on; once read (0) it turns off on resume
		bridge.countNews("{\"type\":\"1\",\"shortCode\":\"message\",\"news\":\"0\"}");
		bridge.countNews("{\"type\":\"1\",\"shortCode\":\"taskManage\",\"news\":\"0\"}");
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		assertEquals(View.GONE, main.findViewById(R.id.leftconut_new).getVisibility());
		assertEquals(R.drawable.ic_home_notice01, shadowOf(((ImageView) main.findViewById(R.id.message_crm)).getDrawable()).getCreatedFromResId());

		// a function the server does not give (search) is refused with a message
		main.findViewById(R.id.search_button).performClick();
		Host.idle(100);
		assertEquals(main.getString(R.string.html_address_is_null2), ShadowToast.getTextOfLatestToast());
	}
}
