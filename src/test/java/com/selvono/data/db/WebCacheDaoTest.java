/*
 * Checks that a picture requested by the logged-in WebView goes to the stub server once and is
 * answered from the app's web_cache table after that. load passes a picture request straight to
 * the WebView client's shouldInterceptRequest and reads the whole response body. fetches counts
 * matching GET lines in the stub server's log, so counts are compared before and after the loads.
 * The test then opens the app database to check its tables and the stored mime type, both by SQL
 * and through WebCacheDao.
 */
package com.selvono.data.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.panda.safe.R;
import com.selvono.Host;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The local tables and the web cache: a picture a local page loads is fetched once, then served from the phone. */
@RunWith(RobolectricTestRunner.class)
public class WebCacheDaoTest {
	private static final String ICON = "https://www.service-host.example/mxm/uf/icon/schedule.png";

	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@Before
	public void fresh() {
		Host.freshProcess();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/**
	 * Assumes the client intercepts the request and returns a response; the body is read in
	 * 1024-byte chunks until read returns -1.
	 */
	private static byte[] load(WebView web, String url) throws Exception {
		WebViewClient client = shadowOf(web).getWebViewClient();
		WebResourceResponse res = client.shouldInterceptRequest(web, com.selvono.Host.pictureRequest(url));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = res.getData()) {
			byte[] b = new byte[1024];
			for (int n; (n = in.read(b)) != -1;) {
				out.write(b, 0, n);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Only lines for this one icon path are counted, so other requests logged during login leave
	 * the count alone; the log path is relative to the working directory.
	 */
	private static long fetches() throws Exception {
		return Files.readAllLines(new File("target/stubserver/server.log").toPath()).stream()
				.filter(l -> l.contains("GET www.service-host.example/mxm/uf/icon/schedule.png")).count();
	}

	@Test
	public void pictureIsFetchedOnceThenServedFromTheCacheTable() throws Exception {
		Activity home = Host.login("zhangsan", "123456");
		WebView web = home.findViewById(R.id.webview);
		// Taken after login, so only fetches caused by load are counted.
		long before = fetches();
		byte[] first = load(web, ICON);
		// Bytes 1 to 3 must read P, N, G, as at the start of a PNG file.
		assertTrue(first.length > 0 && first[1] == 'P' && first[2] == 'N' && first[3] == 'G');
		assertEquals(before + 1, fetches());
		// again: the same picture, from the phone
		assertArrayEquals(first, load(web, ICON));
		// Identical bytes came back while the count stayed at before + 1, so the second load did
		// not reach the server.
		assertEquals(before + 1, fetches());

		// the row in the app's database (version 3 tables)
		SQLiteDatabase db = DbOpenHelper.getInstance(home).getReadableDatabase();
		List<String> tables = new ArrayList<>();
		// sqlite_master lists every table; containsAll allows extra ones such as Android's own
		// android_metadata.
		try (Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null)) {
			while (c.moveToNext()) {
				tables.add(c.getString(0));
			}
		}
		assertTrue(tables.toString(), tables.containsAll(List.of("login_account", "mdatas", "fdatas", "left_lately", "file_info",
				"im_file_transfer", "contacts_info", "rili_data", "web_cache")));
		// The url is bound as a parameter; mime is asserted, while charset is read but not
		// checked.
		try (Cursor c = db.rawQuery("select mime, charset from web_cache where url = ?", new String[] { ICON })) {
			assertTrue(c.moveToFirst());
			assertEquals("image/png", c.getString(0));
		}
		// getBao's get must find the same row by url and report the same mime.
		assertEquals("image/png", WebCacheDao.getBao().get(ICON).mime);
	}
}
