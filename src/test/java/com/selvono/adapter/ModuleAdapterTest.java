package com.selvono.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.app.main.view.MainFragmentActivityTest;
import com.selvono.data.PreferenceUtils;
import com.selvono.entity.Module;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FilePathUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The module grids and their opening rules, with the modules the server gives a sales manager (wangwu). */
@RunWith(RobolectricTestRunner.class)
public class ModuleAdapterTest {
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

	/** The grid of the given row of a module list, scrolled into view. */
	private static GridView grid(ListView list, int row) {
		list.setSelection(row);
		Host.idle(100);
		return list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.item_module_grid);
	}

	private static int indexOf(GridView grid, String title) {
		for (int i = 0; i < grid.getCount(); i++) {
			if (((ModuleFunc) grid.getItemAtPosition(i)).getTitle().equals(title)) {
				return i;
			}
		}
		throw new AssertionError(title);
	}

	/** Taps a function in a module row; returns the screen it asks for (null when none). */
	private static Intent tap(ListView list, int row, String title) {
		GridView grid = grid(list, row);
		int i = indexOf(grid, title);
		grid.performItemClick(grid.getChildAt(i), i, i);
		Host.idle(100);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static File page(String folder) {
		return new File(FilePathUtils.getInstance().getDefaultUnzipFile(), folder + "/index.html");
	}

	private static void delete(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		dir.delete();
	}

	@Test
	public void applicationTabOpensEachKindOfFunction() throws Exception {
		Activity main = MainFragmentActivityTest.main(Host.login("wangwu", "123456"));
		// a manager has the approval module: its side-menu entry shows and opens its page
		assertEquals(View.VISIBLE, main.findViewById(R.id.approval_layout).getVisibility());
		main.findViewById(R.id.approval_layout).performClick();
		Host.idle(900);
		assertEquals("file://" + page("priceApproval").getPath(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("htmlPath"));
		main.findViewById(R.id.main_contact_bt).performClick();
		Host.idle(200);
		ListView list = main.findViewById(R.id.application_list);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((Module) list.getItemAtPosition(i)).getMtitle());
		}
		// the home package (公共包/首页) is no function to open: not listed
		assertEquals(List.of("日常办公", "客户管理", "审批", "网页应用"), titles);

		assertEquals("com.selvono.app.other.MycalendarActivity", tap(list, 0, "日程").getComponent().getClassName());
		assertEquals("com.selvono.app.other.GaodeMapActivity", tap(list, 1, "客户地图").getComponent().getClassName());
		assertEquals("com.selvono.app.other.LocationActivity", tap(list, 1, "签到").getComponent().getClassName());
		Intent web = tap(list, 3, "客户网页版");
		assertEquals("https://www.service-host.example/page/customer/index.html", web.getStringExtra("htmlPath"));
		Intent zip = tap(list, 2, "价格审批");
		assertEquals("file://" + page("priceApproval").getPath(), zip.getStringExtra("htmlPath"));
		assertEquals("setLoginInfos", zip.getStringExtra("sCallback"));
		assertEquals("com.selvono.app.other.WebViewActivity", Host.start(zip).getClass().getName());

		// a module whose page is not on the phone is refused with a message
		delete(page("customer").getParentFile());
		assertEquals(null, tap(list, 1, "客户"));
		assertEquals(main.getString(R.string.html_address_is_null2), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moduleListDownloadsMissingAndMarkedPackagesThenOpensThem() throws Exception {
		MainFragmentActivityTest.main(Host.login("wangwu", "123456"));
		// a page lost from the phone and a package marked for update (as the login marks a changed zip)
		delete(page("workLog").getParentFile());
		ModuleFunc marked = DataSupport.where("key = ?", "contacts").findFirst(ModuleFunc.class, false);
		PreferenceUtils.getInstance().putBoolen(marked.getZip(), true);
		page("contacts").delete();
		new File(page("contacts").getParentFile(), "old.txt").createNewFile();

		List<Module> modules = new ArrayList<>();
		for (Module m : DataSupport.findAll(Module.class)) {
			modules.add(DataSupport.where("mid = ?", m.getMid()).findFirst(Module.class, true));
		}
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(screen);
		screen.setContentView(list);
		list.setAdapter(new ModuleAdapter(modules, screen));
		Host.idle(200);
		GridView office = grid(list, 1);
		View workLog = office.getChildAt(indexOf(office, "工作日志")), contacts = office.getChildAt(indexOf(office, "通讯录"));
		View workLogBar = workLog.findViewById(R.id.fun_item_progress_rlayout), contactsBar = contacts.findViewById(R.id.fun_item_progress_rlayout);
		assertEquals(View.GONE, office.getChildAt(indexOf(office, "日程")).findViewById(R.id.fun_item_progress_rlayout).getVisibility());
		// the two download on their own; their progress overlay goes once each is unpacked
		// (the overlay is also the retry button: a user taps one that stays)
		for (int i = 0; i < 200 && (workLogBar.getVisibility() == View.VISIBLE || contactsBar.getVisibility() == View.VISIBLE); i++) {
			Host.idle(50);
			Thread.sleep(20);
			for (View bar : new View[] { workLogBar, contactsBar }) {
				if (i == 100 && bar.getVisibility() == View.VISIBLE) {
					bar.performClick();
				}
			}
		}
		assertEquals(View.GONE, workLogBar.getVisibility());
		assertEquals(View.GONE, contactsBar.getVisibility());
		assertTrue(page("workLog").exists() && page("contacts").exists());
		assertFalse(PreferenceUtils.getInstance().isContains(marked.getZip()));

		// the opening rules of the list: a page, the calendar, a web address; a page that is gone
		Intent open = tap(list, 1, "工作日志");
		assertEquals("file://" + page("workLog").getPath(), open.getStringExtra("htmlPath"));
		assertEquals("setLoginInfos", open.getStringExtra("sCallback"));
		Thread.sleep(850); // taps closer than 800 ms are dropped as one double tap
		assertEquals("com.selvono.app.other.MycalendarActivity", tap(list, 1, "日程").getComponent().getClassName());
		Thread.sleep(850); // taps closer than 800 ms are dropped as one double tap
		assertEquals("https://www.service-host.example/page/customer/index.html", tap(list, 4, "客户网页版").getStringExtra("htmlPath"));
		Thread.sleep(850); // taps closer than 800 ms are dropped as one double tap
		delete(page("message").getParentFile());
		assertEquals(null, tap(list, 1, "消息"));
		assertEquals(screen.getString(R.string.html_address_is_null2), ShadowToast.getTextOfLatestToast());
	}
}
