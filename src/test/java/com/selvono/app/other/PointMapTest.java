/*
 * Drives the map screen that a page's correctLocation call opens, checking its title, address and
 * pin, then its route hand-off to the two map apps. chooseMap taps the navigation button and a row
 * of the dialog it shows, and returns the activity that tap started, or null. With neither app
 * installed, each row only toasts an install request. After MapUser.install adds a package, the
 * same row starts that app with a route URI. The second test gives coordinates that are not
 * numbers and expects a toast and a pin at the fallback position.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.panda.safe.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * A page's correctLocation with showMap shows the point and hands the route
 * off to the Baidu or Gaode map app when it is installed (Baidu in its own coordinates).
 */
@RunWith(RobolectricTestRunner.class)
public class PointMapTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/**
	 * Returns null when the tapped row started no activity, which is how the test tells an install
	 * prompt from a hand-off to a map app.
	 */
	private static Intent chooseMap(Activity map, int row) {
		map.findViewById(R.id.open_map_msg_daohang).performClick();
		ShadowDialog.getLatestDialog().findViewById(row).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void pageShowsAPointAndHandsTheRouteToAnInstalledMapApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WebViewActivity home = MapUser.login("zhangsan");
		MapUser.page(home, "correctLocation", "{\"longitude\":\"113.94402\",\"latitude\":\"22.53966\","
				+ "\"address\":\"深圳市南山区科苑路 15 号\",\"title\":\"科苑贸易\"}");
		final Activity map = MapUser.next();
		assertTrue(map instanceof Open_Map_Activity);
		assertEquals("科苑贸易", ((TextView) map.findViewById(R.id.open_map_msgt_name)).getText().toString());
		assertEquals("深圳市南山区科苑路 15 号", ((TextView) map.findViewById(R.id.open_map_msg_address)).getText().toString());
		MapView mapView = map.findViewById(R.id.map_open_activity);
		// The last marker in the map's list is checked as the page's point.
		Marker pin = MapUser.markers(mapView).get(MapUser.markers(mapView).size() - 1);
		assertEquals(22.53966, pin.getOptions().getPosition().latitude, 1e-9);
		// Blocks until a non-empty latitude is stored in the default preferences, before any route
		// row is tapped.
		MapUser.await(() -> !PreferenceManager.getDefaultSharedPreferences(map).getString("latitude", "").isEmpty());

		// neither map app installed: the user is asked to install it
		assertNull(chooseMap(map, R.id.ll_baidu));
		// No map app is installed yet, so the row starts nothing and only shows its install toast.
		assertEquals(app.getString(R.string.install_baidu_map), ShadowToast.getTextOfLatestToast());
		assertNull(chooseMap(map, R.id.ll_amap));
		assertEquals(app.getString(R.string.install_gaode_map), ShadowToast.getTextOfLatestToast());

		// Once the package is registered, the same row hands the route to that app instead of
		// toasting.
		MapUser.install("com.baidu.BaiduMap");
		Intent baiduRoute = chooseMap(map, R.id.ll_baidu);
		assertEquals("com.baidu.BaiduMap", baiduRoute.getPackage());
		// Decoded so that the pipe separators and the Chinese names compare as plain text.
		String route = Uri.decode(baiduRoute.getDataString());
		// MapUser.baidu converts both ends into that app's coordinates: the origin from
		// 22.54043449, 113.93445611 and the destination from the page's point, so the URI carries
		// no raw values.
		double[] from = MapUser.baidu(22.54043449, 113.93445611);
		double[] to = MapUser.baidu(22.53966, 113.94402);
		assertTrue(route, route.contains("origin=latlng:" + from[0] + "," + from[1] + "|name:我的位置"));
		assertTrue(route, route.contains("destination=latlng:" + to[0] + "," + to[1] + "|科苑贸易"));

		MapUser.install("com.autonavi.minimap");
		Intent gaode = chooseMap(map, R.id.ll_amap);
		assertEquals("com.autonavi.minimap", gaode.getPackage());
		// This app gets the page's coordinates unconverted, as lat=22.53966 and lon=113.94402,
		// exactly as the page sent them.
		assertEquals("androidamap://viewMap?sourceApplication=" + app.getString(R.string.app_name)
				+ "&poiname=科苑贸易&lat=22.53966&lon=113.94402&dev=0", Uri.decode(gaode.getDataString()));
	}

	@Test
	public void aPointThatIsNoNumberFallsBackToTheDefault() throws Exception {
		WebViewActivity home = MapUser.login("zhangsan");
		// Neither coordinate parses as a number.
		MapUser.page(home, "correctLocation", "{\"longitude\":\"东经\",\"latitude\":\"北纬\",\"title\":\"无坐标\"}");
		Activity map = MapUser.next();
		assertEquals(map.getString(R.string.latitude_longitude_is_null), ShadowToast.getTextOfLatestToast());
		MapView mapView = map.findViewById(R.id.map_open_activity);
		Marker pin = MapUser.markers(mapView).get(MapUser.markers(mapView).size() - 1);
		// The pin falls back to latitude 22.54043449, the same value used as the route origin in
		// the first test.
		assertEquals(22.54043449, pin.getOptions().getPosition().latitude, 1e-9);
	}
}
