/*
 * Robolectric tests of the location calls a page makes on the bridge, and of the WebView's
 * geolocation prompt. MapUser logs in, makes the bridge call, reports the last loaded URL and
 * waits for it. The answer helper turns the javascript: callback into JSON. Network state is
 * switched through the ConnectivityManager shadow. A position with no fix is fed in through a
 * properties file named by a system property, which is cleared again after each test.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import com.panda.safe.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * A page asks the bridge for the device's position (getQDLocationInfo,
 * getCurrentCoordinate) and opens the own-position map (showMyLocation); without a network or a
 * fix its failure callback hears why.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLocationTest {
	/**
	 * One stub server serves both tests in the class.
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
	 * Clears the location-file property even when a test fails before its own clearProperty call,
	 * so a disabled fix cannot leak into the next test.
	 */
	@After
	public void device() {
		System.clearProperty("amap.location.file");
	}

	/**
	 * Waits until the page hears callback(...) and returns its argument. 12 is the length of
	 * "javascript:" plus "(", and the last two characters are ");". For example,
	 * "javascript:onPlace({...});" gives substring(19, length - 2), which is {...}.
	 */
	private static JSONObject answer(Activity home, String callback) throws Exception {
		MapUser.await(() -> MapUser.heard(home) != null && MapUser.heard(home).startsWith("javascript:" + callback + "("));
		String url = MapUser.heard(home);
		return new JSONObject(url.substring(callback.length() + 12, url.length() - 2));
	}

	@Test
	public void pageGetsThePositionOrHearsWhyNot() throws Exception {
		WebViewActivity home = MapUser.login("zhangsan");
		String ask = "{\"sCallback\":\"onPlace\",\"fCallback\":\"onNoPlace\"}";

		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, getQDLocationInfo answers fCallback with the network_interrupt
		// text as msg.
		shadowOf(cm).setActiveNetworkInfo(null);
		MapUser.page(home, "getQDLocationInfo", ask);
		JSONObject failed = answer(home, "onNoPlace");
		assertEquals(home.getString(R.string.network_interrupt), failed.getString("msg"));
		// The network is restored as a connected Wi-Fi link before the fix itself is tested.
		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED));

		// A temporary fix file with enabled=false, pointed to by the system property, makes the
		// next request fail with status "error".
		File none = File.createTempFile("fix", ".properties");
		try (FileWriter w = new FileWriter(none)) {
			w.write("latitude=22.54\nlongitude=113.93\nenabled=false\n");
		}
		System.setProperty("amap.location.file", none.getPath());
		((android.webkit.WebView) home.findViewById(R.id.webview)).loadUrl("about:blank");
		// The page was reset to about:blank first, so the onNoPlace answer from the network check
		// cannot satisfy this wait.
		MapUser.page(home, "getQDLocationInfo", ask);
		assertEquals("error", answer(home, "onNoPlace").getString("status"));
		// With the property cleared, getCurrentCoordinate is expected to succeed. The coordinates
		// are compared with a tolerance of 1e-9, so they must match to eight decimal places.
		System.clearProperty("amap.location.file");

		MapUser.page(home, "getCurrentCoordinate", ask);
		JSONObject place = answer(home, "onPlace");
		assertEquals("true", place.getString("status"));
		assertEquals(22.54043449, place.getDouble("latitude"), 1e-9);
		assertEquals(113.93445611, place.getDouble("longitude"), 1e-9);
		assertEquals("深圳市", place.getString("city"));
		assertEquals("南山区", place.getString("district"));
		assertEquals("440305", place.getString("adcode"));
		assertEquals("0755", place.getString("cityCode"));
		assertTrue(place.getString("address").endsWith("靠近社区便民服务中心"));

		// showMyLocation starts GaodeMapActivity with the sign_in_location string as its title.
		MapUser.page(home, "showMyLocation", "{}");
		Activity map = MapUser.next();
		assertTrue(map instanceof GaodeMapActivity);
		assertEquals(home.getString(R.string.sign_in_location), map.getIntent().getStringExtra("titleTxt"));
	}

	/** A page asks the browser for the position: the user is asked first and may allow it. */
	@Test
	public void pageGetsBrowserPositionWhenUserAllows() throws Exception {
		// The bridge is not involved here: the WebChromeClient's geolocation prompt is called
		// directly, and a callback records each answer.
		WebViewActivity home = MapUser.login("zhangsan");
		final List<Boolean> allowed = new ArrayList<Boolean>();
		shadowOf((WebView) home.findViewById(R.id.webview)).getWebChromeClient()
				.onGeolocationPermissionsShowPrompt("https://www.app-host.example/", new GeolocationPermissions.Callback() {
					@Override
					public void invoke(String origin, boolean allow, boolean retain) {
						allowed.add(allow);
					}
				});
		// Nothing is answered while the dialog is open; permission is granted only through the
		// dialog.
		assertTrue(allowed.isEmpty());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The answer is given after the button click, so the main looper is run before the check
		// that exactly one "true" arrived.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(true), allowed);
	}
}
