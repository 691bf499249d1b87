/*
 * A Robolectric test that walks the page-navigation calls of the web bridge from the logged-in
 * home page. Each call is made through WebPage.call, and its effect is read from the next Intent,
 * a toast, a dialog's text, the heard javascript: URL or the screen's finishing state. Module
 * pages are looked up under the unzip folder, in its package subfolder for goView. A page opened
 * for a result answers through goNative, and the test hands that result back to home with
 * receiveResult. The later steps depend on the earlier ones, such as otherPage and the home screen
 * still being open.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.PubConstant;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

/** A page opens other pages, gets a result back from one, closes itself and reaches settings and logout. */
@RunWith(RobolectricTestRunner.class)
public class WebNavigationTest {
	/**
	 * Started once for the class; the single test uses it for login and for remote pages.
	 */
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/**
	 * Runs before the test, which then performs its own login.
	 */
	@Before
	public void freshProcess() {
		Host.freshProcess();
	}

	@Test
	public void pagesOpenPagesAndHandResultsBack() throws Exception {
		WebViewActivity home = WebPage.login();
		// The folder that every local page path in this test is built on and compared with.
		String unzip = FilePathUtils.getInstance().getDefaultUnzipFile();

		WebPage.call(home, "kndfunc", "toUrl", "{\"type\":\"local\",\"url\":\"" + unzip + "/crm/index.html\"}");
		Intent local = WebPage.next();
		assertEquals("file://" + unzip + "/crm/index.html", local.getStringExtra("htmlPath"));
		assertFalse(local.hasExtra("showBack"));
		WebPage.call(home, "kndfunc", "toUrl", "{\"url\":\"https://www.app-host.example/page/crm/index.html\"}");
		assertEquals("1", WebPage.next().getStringExtra("showBack"));

		// a module page opened for a result, which it hands back when it closes
		WebPage.call(home, "kndfunc", "goView", "{\"urlPort\":\"crm/index.html\",\"sCallback\":\"toDetail\",\"param\":\"{\\\"id\\\":3}\",\"isTrue\":true}");
		// goView with isTrue starts the module for a result with code 1001. Its urlPort is
		// resolved under unzip/package/.
		ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(1001, asked.requestCode);
		assertEquals("file://" + unzip + "/package/crm/index.html", asked.intent.getStringExtra("htmlPath"));
		WebViewActivity module = (WebViewActivity) Host.start(asked.intent);
		// Finishing the page load is what makes the module run its start call: sCallback with
		// param, here toDetail({"id":3}).
		shadowOf(WebPage.webView(module)).getWebViewClient().onPageFinished(WebPage.webView(module), "");
		assertEquals("javascript:toDetail({\"id\":3});", WebPage.heard(module));
		// goNative with a callFun finishes the module. The result carries the function and param
		// that home runs once the result is handed to it.
		WebPage.call(module, "kndfunc", "goNative", "{\"callFun\":\"refresh\",\"param\":\"{\\\"saved\\\":true}\"}");
		assertTrue(module.isFinishing());
		shadowOf(home).receiveResult(asked.intent, shadowOf(module).getResultCode(), shadowOf(module).getResultIntent());
		assertEquals("javascript:refresh({\"saved\":true});", WebPage.heard(home));

		// a remote page with showBack goes to the second web screen
		WebPage.call(home, "kndfunc", "goView", "{\"urlPort\":\"https://www.app-host.example/page/crm/index.html\",\"showBack\":\"1\"}");
		// A remote URL with showBack "1" goes to WebViewOtherActivity, started here as a
		// WebViewActivity, and it shows its showBack view.
		Intent other = WebPage.next();
		assertEquals(WebViewOtherActivity.class.getName(), other.getComponent().getClassName());
		WebViewActivity otherPage = (WebViewActivity) Host.start(other);
		assertEquals(android.view.View.VISIBLE, otherPage.findViewById(R.id.showBack).getVisibility());

		// goView_experience: a missing page only tells the user; an unzipped one opens
		WebPage.call(home, "kndfunc", "goView_experience", "{\"url\":\"nothing/index.html\"}");
		// A page missing from the unzip folder only raises a toast, and no activity is started.
		assertEquals(home.getString(R.string.html_address_is_null2), ShadowToast.getTextOfLatestToast());
		assertNull(WebPage.next());
		// Creating an empty ExperienceObj/index.html is enough for goView_experience to open it.
		new File(unzip, "ExperienceObj").mkdirs();
		new File(unzip, "ExperienceObj/index.html").createNewFile();
		WebPage.call(home, "kndfunc", "goView_experience", "{\"url\":\"ExperienceObj/index.html\",\"sCallback\":\"init\",\"param\":\"{}\"}");
		assertEquals("file://" + unzip + "/ExperienceObj/index.html", WebPage.next().getStringExtra("htmlPath"));

		// showSet with jump "set" opens SettingActivity; toExit and goQuitDialog each show a
		// dialog, and these are told apart by their text.
		WebPage.call(home, "kndfunc", "showSet", "{\"jump\":\"set\"}");
		assertEquals(SettingActivity.class.getName(), WebPage.next().getComponent().getClassName());
		WebPage.call(home, "kndfunc", "toExit");
		assertTrue(WebPage.dialogText(), WebPage.dialogText().contains("会话失效，请重新登录！"));
		WebPage.call(home, "kndfunc", "goQuitDialog");
		assertTrue(WebPage.dialogText(), WebPage.dialogText().contains(home.getString(R.string.common_a_logout_msg)));

		// Unparsable JSON makes goView show the parameter-error toast.
		WebPage.call(home, "kndfunc", "goView", "{bad json");
		assertEquals(home.getString(R.string.js_parameter_error_txt), ShadowToast.getTextOfLatestToast());

		WebPage.call(otherPage, "kndfunc", "goBack");
		assertTrue(otherPage.isFinishing());
		// showSet with jump "login" empties the saved password and opens LoginActivity.
		WebPage.call(home, "kndfunc", "showSet", "{\"jump\":\"login\"}");
		assertEquals("", PreferenceUtils.getInstance().getString("save_pwd", ""));
		assertEquals(LoginActivity.class.getName(), WebPage.next().getComponent().getClassName());
		// a page reached from the splash ad closes to the home page
		WebViewActivity advert = WebPage.open(home, "htmlPath", "https://www.app-host.example/page/crm/index.html");
		// With the splash-ad flag set, goNative from a page starts the home page, finishes the
		// page and clears the flag. With the flag clear, goNative on home only finishes it.
		PubConstant.isShowAD = true;
		WebPage.call(advert, "kndfunc", "goNative");
		assertEquals("file://" + unzip + "/package/home/index.html", WebPage.next().getStringExtra("htmlPath"));
		assertTrue(advert.isFinishing() && !PubConstant.isShowAD);
		WebPage.call(home, "kndfunc", "goNative");
		assertTrue(home.isFinishing());
	}
}
