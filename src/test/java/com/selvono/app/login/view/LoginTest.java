/*
 * Drives the login screen from the launcher against the stub server, which is started once per
 * class and reset before each test. The loginScreen, tapLogin and login helpers are shared by all
 * the tests: they reach the screen, fill it in and wait for the home WebViewActivity. Failures are
 * detected by polling for a toast or dialog text within a time limit, and by checking that no
 * activity was started. Some tests change the server's answers with StubServer.set, so the
 * per-test reset keeps each case separate.
 */
package com.selvono.app.login.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.app.other.GetBackPwdActivity;
import com.selvono.app.other.RegisterLoginActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.net.FilePathUtils;
import com.selvono.net.OkHttpManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

/** The login screen and the password and guest logins, from the app's start, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void fresh() {
		Host.freshProcess();
		// The reset is needed because tests below change the server's answers, such as a module
		// zip path or an account's deviceType.
		StubServer.reset();
	}

	/** Launcher, first-run guide skipped: the login screen. */
	static Activity loginScreen() throws Exception {
		Host.grantAll();
		Activity screen = Host.follow(Host.launch(), 3000);
		screen.findViewById(R.id.eam_guide_out).performClick();
		return Host.follow(screen, 1000);
	}

	/** Logs in through the login screen and waits for the home page. */
	static Activity login(Activity screen, String name, String pwd) throws Exception {
		tapLogin(screen, name, pwd);
		// Returns whatever Host.await gives back within 20000 ms. Callers check instanceof
		// WebViewActivity because the Back test expects a different result.
		return Host.await(screen, WebViewActivity.class, 20000);
	}

	/** Types the account, ticks the agreement (unless already ticked) and taps the login button. */
	static void tapLogin(Activity screen, String name, String pwd) {
		((EditText) screen.findViewById(R.id.text_user)).setText(name);
		((EditText) screen.findViewById(R.id.text_pwd)).setText(pwd);
		android.widget.CheckBox agree = screen.findViewById(R.id.cb_register);
		// A click toggles the box, so it is clicked only when unticked. Otherwise a second
		// tapLogin on the same screen would untick it and the agreement dialog would appear.
		if (!agree.isChecked()) agree.performClick();
		screen.findViewById(R.id.login_btn).performClick();
	}

	@Test
	public void passwordLoginOpensHomePageAndRemembersBothAccounts() throws Exception {
		Activity home = login(loginScreen(), "zhangsan", "123456");
		assertTrue(home instanceof WebViewActivity);
		String page = home.getIntent().getStringExtra("htmlPath");
		assertEquals("file://" + FilePathUtils.getInstance().getDefaultUnzipFile() + "/package/home/index.html", page);
		// The page must exist as a file, so the home package was fetched and unpacked during the
		// login.
		assertTrue(new File(page.substring("file://".length())).isFile());
		// Each account gets its own messaging user, 1001 here and 1002 after the second login,
		// which shows that the second login replaced the first.
		assertEquals("1001", MsgSyncCenter.getInstance(home).getHttpUser());

		// the second account, from a new login screen (as after a logout)
		Context app = RuntimeEnvironment.getApplication();
		Activity screen = Host.start(new Intent(app, LoginActivity.class));
		// A new login screen is filled in with the last account that logged in.
		assertEquals("zhangsan", ((EditText) screen.findViewById(R.id.text_user)).getText().toString());
		home = login(screen, "lisi", "123456");
		assertTrue(home instanceof WebViewActivity);
		assertEquals("1002", MsgSyncCenter.getInstance(home).getHttpUser());

		// the saved-account dropdown holds both; removing one leaves the other
		screen = Host.start(new Intent(app, LoginActivity.class));
		screen.findViewById(R.id.uaccount_select).performClick();
		ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.login_account_list);
		assertEquals(2, list.getAdapter().getCount());
		list.measure(0, 0);
		// Measure and layout give the popup list child views; without them getChildAt(0) has
		// nothing to return. The 720 by 400 size only needs to hold both rows.
		list.layout(0, 0, 720, 400);
		TextView first = list.getChildAt(0).findViewById(R.id.item_select_account_name);
		assertEquals("zhangsan", first.getText().toString());
		shadowOf(list).performItemClick(0);
		assertEquals("zhangsan", ((EditText) screen.findViewById(R.id.text_user)).getText().toString());
		assertEquals("123456", ((EditText) screen.findViewById(R.id.text_pwd)).getText().toString());
		screen.findViewById(R.id.uaccount_select).performClick();
		// Removes the first saved account, zhangsan, and reopens the dropdown. The count is then
		// read from the list taken from the first popup.
		list.getChildAt(0).findViewById(R.id.item_select_account_remove).performClick();
		screen.findViewById(R.id.uaccount_select).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("lisi", ((com.selvono.app.login.bean.LoginUser) list.getAdapter().getItem(0)).getUserName());
	}

	@Test
	public void mistakesAreRefusedWithTheirMessages() throws Exception {
		Activity screen = loginScreen();
		Context app = RuntimeEnvironment.getApplication();

		// agreement not ticked
		((EditText) screen.findViewById(R.id.text_user)).setText("zhangsan");
		((EditText) screen.findViewById(R.id.text_pwd)).setText("123456");
		// The button is clicked directly, not through tapLogin, so the agreement stays unticked
		// and the dialog is expected.
		screen.findViewById(R.id.login_btn).performClick();
		Host.idle(100);
		assertTrue(dialogText().contains("请勾选并同意用户协议和相关隐私协议"));
		ShadowDialog.getLatestDialog().dismiss();

		// empty password
		tapLogin(screen, "zhangsan", "");
		// The toast is read without idling, so it must be shown before any server call.
		assertEquals(app.getString(R.string.txt_username_not_null), ShadowToast.getTextOfLatestToast());

		// wrong password, unknown and disabled accounts: the server refuses, the screen says why
		assertTrue(refused(screen, "zhangsan", "654321", app.getString(R.string.user_or_password_error)));
		assertTrue(refused(screen, "nobody", "123456", app.getString(R.string.user_does_not_exist)));
		assertTrue(refused(screen, "zhaoliu", "123456", app.getString(R.string.user_has_been_disabled)));

		// Back on the progress dialog once the session is open (work bench, package, advert, IM under way): nothing opens
		String session = OkHttpManager.getSession();
		tapLogin(screen, "zhangsan", "123456");
		// Runs the main looper one task at a time until the session value changes, for at most 20
		// seconds. It sleeps while the looper is idle because the answer arrives from another
		// thread. Stopping right after that answer leaves the progress dialog up for the Back
		// press.
		for (long end = System.currentTimeMillis() + 20000; OkHttpManager.getSession().equals(session) && System.currentTimeMillis() < end; ) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
			else shadowOf(Looper.getMainLooper()).runOneTask(); // up to the session's answer, not past it
		}
		ShadowDialog.getLatestDialog().onBackPressed();
		// The 6000 ms wait must end without the home page opening.
		assertFalse(Host.await(screen, WebViewActivity.class, 6000) instanceof WebViewActivity);

		// the home package missing on the server: a message, no home page
		StubServer.set("modules.0.funcs.0.zip", "/uf/gone");
		assertTrue(refused(screen, "zhangsan", "123456", app.getString(R.string.zip_download_again)));

		// a role that may not log in
		tapLogin(screen, "sunqi", "123456");
		awaitDialog("当前角色不能登录");
		// Only the dialog appears; no activity is started for this role.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// no network
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device report no connection. The dialog is read right
		// after the tap, with no idling.
		shadowOf(cm).setActiveNetworkInfo(null);
		tapLogin(screen, "zhangsan", "123456");
		assertTrue(dialogText().contains(app.getString(R.string.net_unavailable_prompt)));
	}

	@Test
	public void lockedDeviceIsWipedAndStaysLocked() throws Exception {
		// Changes deviceType on the server's second account entry, and the login below as lisi
		// expects the wipe dialog.
		StubServer.set("accounts.1.deviceType", "device");
		Activity screen = loginScreen();
		tapLogin(screen, "lisi", "123456");
		Context app = RuntimeEnvironment.getApplication();
		awaitDialog(app.getString(R.string.clearDevice_message));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_ok).performClick();
		// Confirming finishes the login screen and starts nothing else.
		assertTrue(screen.isFinishing());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// the next login screen says so at once
		Activity again = Host.start(new Intent(app, LoginActivity.class));
		// A new login screen shows the dialog at once, with no login attempt.
		assertTrue(dialogText().contains(app.getString(R.string.clearDevice_message)));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_ok).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void guestButtonLogsInAsGuestWithoutMessaging() throws Exception {
		Activity screen = loginScreen();
		screen.findViewById(R.id.rl_we_chat).performClick();
		Activity home = Host.await(screen, WebViewActivity.class, 20000);
		assertTrue(home instanceof WebViewActivity);
		assertTrue(home.getIntent().getStringExtra("htmlPath").endsWith("/package/home/index.html"));
		// A null or empty messaging user both count as none for the guest.
		assertEquals("", MsgSyncCenter.getInstance(home).getHttpUser() == null ? "" : MsgSyncCenter.getInstance(home).getHttpUser());
	}

	@Test
	public void linksAgreementPagesAndDebugSwitch() throws Exception {
		Activity screen = loginScreen();
		screen.findViewById(R.id.tv_service).performClick();
		// The agreement links open pages bundled in the assets, reached through a hash route in
		// the path.
		assertEquals("file:///android_asset/package/home/index.html#/serviceFile", nextStarted(WebViewActivity.class).getStringExtra("htmlPath"));
		screen.findViewById(R.id.tv_privacy).performClick();
		Intent privacy = nextStarted(WebViewActivity.class);
		assertEquals("file:///android_asset/package/home/index.html#/privacyFile", privacy.getStringExtra("htmlPath"));
		assertEquals("0", privacy.getStringExtra("showBack"));
		screen.findViewById(R.id.register_tv).performClick();
		nextStarted(RegisterLoginActivity.class);
		screen.findViewById(R.id.tx_register).performClick();
		nextStarted(RegisterLoginActivity.class);
		screen.findViewById(R.id.forgot_password_tv).performClick();
		nextStarted(GetBackPwdActivity.class);
		// Six taps on the top area show the debug toast; fewer taps are not checked.
		for (int i = 0; i < 6; i++) {
			screen.findViewById(R.id.top_rl_view).performClick();
		}
		assertEquals("调试模式启动", ShadowToast.getTextOfLatestToast());
	}

	private static Intent nextStarted(Class<?> screen) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Each call takes the next started intent from the queue, so the clicks above are checked
		// in order.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private static boolean refused(Activity screen, String name, String pwd, String message) throws Exception {
		// Clearing toasts first keeps an identical earlier toast from ending the wait.
		ShadowToast.reset();
		tapLogin(screen, name, pwd);
		long end = System.currentTimeMillis() + 10000;
		while (!message.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			Host.idle(100);
			Thread.sleep(20);
		}
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null
				&& message.equals(ShadowToast.getTextOfLatestToast());
	}

	private static void awaitDialog(String text) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The null check is needed because no dialog may have been shown yet. The assertion after
		// the loop reports a timeout.
		while ((ShadowDialog.getLatestDialog() == null || !dialogText().contains(text)) && System.currentTimeMillis() < end) {
			Host.idle(100);
			Thread.sleep(20);
		}
		assertTrue(dialogText().contains(text));
	}

	/** The texts of the dialog shown last. */
	static String dialogText() {
		// Expects a dialog to have been shown already.
		Dialog d = ShadowDialog.getLatestDialog();
		StringBuilder sb = new StringBuilder();
		collect(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(android.view.View v, StringBuilder sb) {
		// Walks the view tree depth-first and adds each TextView's text on its own line, so
		// contains() matches text from any part of the dialog.
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
		}
	}
}
