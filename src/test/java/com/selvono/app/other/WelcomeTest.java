/*
 * Follows the app from its launcher entry through the splash screen, the permission request, the
 * three-page guide and the login, under Robolectric with one stub server for the class.
 * Host.launch starts the launcher activity, and Host.follow or Host.await start what the current
 * screen asked for after letting time pass, so each test reads as a chain of screens. Later tests
 * log in first, then relaunch to check the saved account, or check the profile fields and the
 * crash handler's log file.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.AppContext;
import com.selvono.Host;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.app.login.view.LoginTestAccess;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.CrashHandler;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

/** The app's start: application set-up, splash and permissions, first-run guide, automatic login. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/**
	 * The stub server's data is put back before each test, so the password change made in one test
	 * does not reach the next.
	 */
	@Before
	public void fresh() {
		Host.freshProcess();
		StubServer.reset();
	}

	@Test
	public void guideShowsItsPagesOnceThenTheLoginScreen() throws Exception {
		// Granting every permission up front lets the splash go on with no prompt; within 3000 ms
		// the first launch must reach the guide.
		Host.grantAll();
		Activity guide = Host.follow(Host.launch(), 3000);
		assertTrue(guide instanceof GuideActivity);
		ViewPager pager = guide.findViewById(R.id.guide_viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// The exit button works from the last of the three pages (index 2), leads to the login
		// screen and finishes the guide.
		pager.setCurrentItem(2);
		guide.findViewById(R.id.eam_guide_out_bt).performClick();
		assertTrue(Host.follow(guide, 1000) instanceof LoginActivity);
		assertTrue(guide.isFinishing());
		// the next start goes straight to the login screen
		assertTrue(Host.follow(Host.launch(), 3000) instanceof LoginActivity);
	}

	@Test
	public void refusedPhonePermissionKeepsTheSplashWithItsPrompt() throws Exception {
		// Without grantAll the splash asks for permissions, with phone state first.
		Activity splash = Host.launch();
		String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
		// Every requested permission is refused, and the answer comes back under the request code
		// 4097, which both answers in this test use.
		int[] refused = new int[asked.length];
		Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
		splash.onRequestPermissionsResult(4097, asked, refused);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.common_a_permission_msg),
				((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		// follow returning the same splash means nothing new was started while the prompt is
		// shown.
		assertTrue(Host.follow(splash, 3000) == splash);
		// allowed after all: the start goes on
		splash.onRequestPermissionsResult(4097, asked, new int[asked.length]);
		// The all-zero array answers PERMISSION_GRANTED (0) for every permission, and the splash
		// then moves on to the guide.
		assertTrue(Host.follow(splash, 3000) instanceof GuideActivity);
	}

	@Test
	public void backOnTheSplashOpensNothingLater() throws Exception {
		Host.grantAll();
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		// Back is pressed and the splash is torn down before its wait ends; idling 3000 ms gives
		// any delayed start time to run, and none may have been asked for.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		Host.idle(3000);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void savedAccountLogsInAtTheNextStart() throws Exception {
		assertTrue(LoginTestAccess.login(LoginTestAccess.loginScreen(), "zhangsan", "123456") instanceof WebViewActivity);
		// Empties the queue of started activities, so intents left from the first session are not
		// taken as what the next launch asks for.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// drops what the first session still asked for
		}
		List<String> seen = new ArrayList<String>();
		Activity screen = Host.launch();
		// Polls for up to 20 s of real time, recording each screen reached, and the login screen
		// must not be among them.
		long end = System.currentTimeMillis() + 20000;
		while (!(screen instanceof WebViewActivity) && System.currentTimeMillis() < end) {
			screen = Host.await(screen, WebViewActivity.class, 200);
			seen.add(screen.getClass().getSimpleName());
		}
		assertTrue(screen instanceof WebViewActivity);
		assertTrue(seen.toString(), !seen.contains("LoginActivity"));
		assertEquals("1001", AppContext.getInstance().getUserId_2());

		// the password changed elsewhere: the refused automatic login says why and shows the login screen
		StubServer.set("accounts.0.password", "654321");
		// With the server's stored password for that account changed, the relaunch must end on the
		// login screen within 20000 ms, with the wrong-credentials toast.
		assertTrue(Host.await(Host.launch(), LoginActivity.class, 20000) instanceof LoginActivity);
		assertEquals(screen.getString(R.string.user_or_password_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appStartKeepsTheProfileAndWritesACrashLog() throws Exception {
		assertTrue(LoginTestAccess.login(LoginTestAccess.loginScreen(), "zhangsan", "123456") instanceof WebViewActivity);
		AppContext app = AppContext.getInstance();
		assertEquals("张三", app.getUserName());
		assertEquals("zhangsan@office.example", app.getUserEmail());
		assertEquals("13800000001", app.getUserPhone());

		// an uncaught exception is logged to a dated file before the system's own handler runs
		final List<Throwable> system = new ArrayList<Throwable>();
		// A recording default handler installed before init shows that CrashHandler passes the
		// exception on to the handler that was in place when init ran.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> system.add(e));
		CrashHandler.getInstance().init(app);
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("boom in a worker");
		});
		crash.start();
		// join makes the worker's death, and so both handlers, finish before anything is checked.
		crash.join();
		assertEquals("boom in a worker", system.get(0).getMessage());
		// Exactly one log file must exist, its name holding today's date as yyMMdd and its content
		// holding the message, and the is_save_crash_log preference must then be true.
		File[] logs = new File(FilePathUtils.getDefaultLogPath()).listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().contains(new SimpleDateFormat("yyMMdd").format(new Date())));
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("boom in a worker"));
		assertTrue(PreferenceUtils.getInstance().getBoolean("is_save_crash_log", false));
	}
}
