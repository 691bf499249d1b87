package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvono.data.DataCache;
import com.selvono.im.util.FilePathUtils;
import com.selvono.im.util.MD5Util;

import com.selvono.Host;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import stubserver.StubServer;

/** The web module host after a login, and the page's login info and server proxy. */
@RunWith(RobolectricTestRunner.class)
public class WebHostTest {
	private static final String APP = "https://www.app-host.example";

	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void freshProcess() {
		Host.freshProcess();
	}

	/** Home page, its Back key, a module page's start call, a remote page, the update prompt and the image cache. */
	@Test
	public void hostShowsPagesAndHandsKeysAndCallsToThem() throws Exception {
		WebViewActivity home = WebPage.login();
		assertTrue(WebPage.heard(home), WebPage.heard(home).matches("file://.*/unzip/package/home/index.html"));
		// its script reaches no other origin and no other file
		assertTrue(!WebPage.webView(home).getSettings().getAllowUniversalAccessFromFileURLs());
		WebPage.back(home);
		assertEquals("javascript:dmsGoBack()", WebPage.heard(home));
		assertTrue(!home.isFinishing());

		// a page opened with its start call whole (as the calendar does) or as name plus param (as the work bench does)
		WebViewActivity detail = WebPage.open(home, "htmlPath", "file:///x/schedule/index.html", "sCallback", "toDetail({\"id\":7})");
		WebViewClient client = shadowOf(WebPage.webView(detail)).getWebViewClient();
		client.onPageFinished(WebPage.webView(detail), "file:///x/schedule/index.html");
		assertEquals("javascript:toDetail({\"id\":7});", WebPage.heard(detail));
		WebViewActivity add = WebPage.open(home, "htmlPath", "file:///x/schedule/index.html", "sCallback", "toAdd", "param", "{\"day\":1}");
		shadowOf(WebPage.webView(add)).getWebViewClient().onPageFinished(WebPage.webView(add), "file:///x/schedule/index.html");
		assertEquals("javascript:toAdd({\"day\":1});", WebPage.heard(add));

		// a remote page opened without showBack gets the session cookie, and Back leaves it
		WebViewActivity remote = WebPage.open(home, "htmlPath", APP + "/page/crm/index.html");
		String session = com.selvono.net.OkHttpManager.getSession();
		assertTrue(session, session.startsWith("MXMSESSION="));
		assertTrue(android.webkit.CookieManager.getInstance().getCookie(APP + "/page/crm/index.html").contains(session.split(";")[0]));
		WebPage.back(remote);
		assertTrue(remote.isFinishing());

		// the update prompt
		DataCache.getInstance().put("update_url", APP + "/uf/app/office.apk");
		DataCache.getInstance().put("Update_vf", "0");
		home.sendBroadcast(new Intent(WebViewActivity.WebViewActivity_SHOW_UPDATA_SOFT));
		WebPage.idleFor(300);
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// an image of a local page is fetched once and kept
		WebView web = WebPage.webView(home);
		WebViewClient homeClient = shadowOf(web).getWebViewClient();
		byte[] first = read(homeClient.shouldInterceptRequest(web, Host.pictureRequest(APP + "/uf/icon/crm.png")));
		assertEquals("PNG", new String(first, 1, 3, "ISO-8859-1"));
		assertNotNull(home.cacheDao.get(APP + "/uf/icon/crm.png"));
		File kept = new File(FilePathUtils.getIntance(home).getWebCacheFilePath(), MD5Util.encode(APP + "/uf/icon/crm.png"));
		assertEquals(first.length, kept.length());
	}

	/** The page gets the login info, sends a request with the session through the app, and checks the network. */
	@Test
	public void pageGetsLoginInfoProxyAndNetworkState() throws Exception {
		WebViewActivity home = WebPage.login();
		WebPage.call(home, "kndfunc", "getLoginInfo", "{\"sCallback\":\"setInfo\"}");
		String url = WebPage.await(home, "javascript:setInfo(");
		assertTrue(url, url.contains("\"loginName\":\"zhangsan\"") && url.contains("\"host\":\"https://www.app-host.example/\""));

		// a call that needs the xweb session
		WebPage.call(home, "kndfunc", "reqInterfaceProxy", "{\"reqURL\":\"" + APP + "/xweb/api/v2/memberLevelRule/getMemberLevelRuleList\","
				+ "\"reqType\":\"post\",\"datas\":{\"a\":\"1\"},\"nativeDecode\":\"1\",\"sCallback\":\"ok\",\"fCallback\":\"bad\"}");
		url = WebPage.await(home, "javascript:ok(");
		assertTrue(url, url.startsWith("javascript:ok({") && url.contains("\"status\":true"));

		WebPage.call(home, "kndfunc", "checkNetwork", "{\"sCallback\":\"net\",\"type\":\"netstate\"}");
		assertEquals("javascript:net(true);", WebPage.await(home, "javascript:net("));
		WebPage.call(home, "kndfunc", "checkNetwork", "{\"sCallback\":\"net\",\"type\":\"nettype\"}");
		String type = ((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getTypeName();
		assertEquals("javascript:net(" + JSONObject.quote(type) + ");", WebPage.await(home, "javascript:net(\""));

		// no network: the page hears the error and no request is made
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		WebPage.call(home, "kndfunc", "reqInterfaceProxy", "{\"reqURL\":\"" + APP + "/xweb/v1/work_logs\",\"reqType\":\"get\",\"sCallback\":\"ok\",\"fCallback\":\"bad\"}");
		url = WebPage.await(home, "javascript:bad(");
		assertTrue(url, url.startsWith("javascript:bad({\"status\":\"error\",\"msg\":"));
		WebPage.call(home, "kndfunc", "checkNetwork", "{\"sCallback\":\"net\"}");
		assertEquals("javascript:net(\"false/\");", WebPage.await(home, "javascript:net(\"false"));
	}


	private static byte[] read(WebResourceResponse response) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = response.getData()) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) != -1;) {
				out.write(b, 0, n);
			}
		}
		return out.toByteArray();
	}
}
