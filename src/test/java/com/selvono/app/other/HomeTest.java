/*
 * Robolectric tests of what follows a login, run against a stub HTTP server that starts once per
 * class and is reset before each test, while Host.freshProcess drops static state left by the
 * previous test. Each test gets to the login screen through LoginTestAccess and logs in. It then
 * checks the next activity the application started, the "kndfunc" object registered on the home
 * WebView, or the dialogs Robolectric recorded. Settings made on the stub server before the login
 * pick the case under test. Network answers arrive in the background, so the tests poll static
 * flags or views in bounded loops while idling the main looper.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.access.js.KndFunc;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.app.login.view.LoginTestAccess;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.PubConstant;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** After the login: the advert, the home page, the update prompt, logging out and the expired session. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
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
		StubServer.reset();
	}

	/**
	 * The file URL of the home page inside the unzip directory; intent extras and the WebView's
	 * last URL are compared against it.
	 */
	private static String homePath() {
		return "file://" + FilePathUtils.getInstance().getDefaultUnzipFile() + "/package/home/index.html";
	}

	@Test
	public void advertCountsDownToTheHomePageOrOpensItsPage() throws Exception {
		// Advert enabled on the server, so the login leads to AdvertActivity and not straight
		// home.
		StubServer.set("advert.status", "ENABLE");
		Activity login = LoginTestAccess.loginScreen();
		LoginTestAccess.tapLogin(login, "zhangsan", "123456");
		// the advert's answer races the login's; the screen is shown once it is in, as on a phone that got it first
		assertTrue(Flow.until(() -> !PubConstant.imageAddress.isEmpty(), 30000));
		Activity ad = Host.await(login, AdvertActivity.class, 30000);
		assertTrue(ad instanceof AdvertActivity);
		ImageView image = ad.findViewById(R.id.ad_image);
		// Polls for up to 10 s, idling the main looper every 20 ms, because the advert image is
		// set after the screen is already up.
		for (long end = System.currentTimeMillis() + 10000; image.getDrawable() == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertTrue(image.getDrawable() != null);
		// no page behind this advert: a tap does nothing, the countdown ends on the home page
		ad.findViewById(R.id.ad_image).performClick();
		// A null here shows that the tap started no activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Waiting up to 6000 ms lets the countdown run out, and the advert then opens the home
		// WebViewActivity and finishes itself.
		Activity home = Host.follow(ad, 6000);
		assertTrue(home instanceof WebViewActivity);
		assertEquals(homePath(), home.getIntent().getStringExtra("htmlPath"));
		assertTrue(ad.isFinishing());

		// an advert with a page: a tap opens it, and its back goes home
		StubServer.set("advert.openUrl", "true");
		// The second round starts LoginActivity directly. The advert stays enabled from the first
		// round, and openUrl now adds a page to it.
		login = Host.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		LoginTestAccess.tapLogin(login, "lisi", "123456");
		assertTrue(Flow.until(() -> PubConstant.isOpenUrl, 30000));
		ad = Host.await(login, AdvertActivity.class, 30000);
		ad.findViewById(R.id.ad_image).performClick();
		// The tap starts the home page with the "#/serviceFile" fragment and showBack "0", and it
		// sets PubConstant.isShowAD.
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(homePath() + "#/serviceFile", page.getStringExtra("htmlPath"));
		assertEquals("0", page.getStringExtra("showBack"));
		assertTrue(PubConstant.isShowAD);
	}

	@Test
	public void homePageLoadsTheUnzippedPackageWithItsBridge() throws Exception {
		Activity home = LoginTestAccess.login(LoginTestAccess.loginScreen(), "wangwu", "123456");
		// Idles so the WebView has loaded the unzipped page before its last URL is read.
		Host.idle(500);
		WebView web = home.findViewById(R.id.webview);
		assertEquals(homePath(), shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getJavascriptInterface("kndfunc") instanceof KndFunc);
		// no newer version on the server: no update prompt
		Host.idle(3000);
		// Passes when no dialog was ever shown or the latest one is already closed.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void newerVersionIsOfferedAndFetchedForInstall() throws Exception {
		// The stub server reports version 1.1, which makes the home page offer an update.
		StubServer.set("app.version", "1.1");
		Activity home = LoginTestAccess.login(LoginTestAccess.loginScreen(), "zhangsan", "123456");
		Thread.sleep(2500); // the prompt is asked for 2 s after the login: once
		Host.idle(3000);
		// Counts every dialog shown whose message is the update prompt; exactly one proves that
		// the prompt is not repeated while the test waits.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.dialog_tips_message) != null
				&& home.getString(R.string.soft_update_prompt).equals(text(d.getWindow().getDecorView(), R.id.dialog_tips_message))).count());
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(home.getString(R.string.exit_prompt_title), text(dialog, R.id.dialog_tips_title));
		assertEquals(home.getString(R.string.soft_update_prompt), text(dialog, R.id.dialog_tips_message));
		// The cancel button is visible, so the user may turn the update down.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_tips_cancel).getVisibility());
		dialog.findViewById(R.id.dialog_tips_ok).performClick();
		Intent install = null;
		// Polls for up to 10 s for the activity that confirming starts; it is an ACTION_VIEW
		// intent on the downloaded office-1.0.apk.
		for (long end = System.currentTimeMillis() + 10000; install == null && System.currentTimeMillis() < end; ) {
			Host.idle(100);
			Thread.sleep(20);
			install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertTrue(install.getData().getPath().endsWith("office-1.0.apk"));
	}

	@Test
	public void logoutAsksFirstThenReturnsToLogin() throws Exception {
		Activity home = LoginTestAccess.login(LoginTestAccess.loginScreen(), "zhangsan", "123456");
		// The same object a page script calls as kndfunc.
		KndFunc page = (KndFunc) shadowOf((WebView) home.findViewById(R.id.webview)).getJavascriptInterface("kndfunc");
		page.goQuitDialog();
		Host.idle(100);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(home.getString(R.string.common_a_logout_msg), text(dialog, R.id.dialog_tips_message));
		// Cancelling the logout prompt must start nothing; the second call then confirms it.
		dialog.findViewById(R.id.dialog_tips_cancel).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		page.goQuitDialog();
		Host.idle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_ok).performClick();
		Activity login = Host.follow(home, 500);
		assertTrue(login instanceof LoginActivity);
		// After logout the login screen keeps the user name filled in.
		assertEquals("zhangsan", ((EditText) login.findViewById(R.id.text_user)).getText().toString());
	}

	@Test
	public void expiredSessionSendsBackToLoginWithoutThePassword() throws Exception {
		Activity home = LoginTestAccess.login(LoginTestAccess.loginScreen(), "zhangsan", "123456");
		// The login saved the password under "save_pwd"; after toExit the login screen shows an
		// empty password field.
		assertEquals("123456", PreferenceUtils.getInstance().getString("save_pwd", ""));
		((KndFunc) shadowOf((WebView) home.findViewById(R.id.webview)).getJavascriptInterface("kndfunc")).toExit();
		Host.idle(100);
		// toExit shows the session-expired message in the tips dialog before going back to login.
		assertEquals("会话失效，请重新登录！", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_tips_message));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_ok).performClick();
		Activity login = Host.follow(home, 500);
		assertTrue(login instanceof LoginActivity);
		assertEquals("", ((EditText) login.findViewById(R.id.text_pwd)).getText().toString());
	}

	/**
	 * Reads the text of a TextView found under the given root view by its id.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
