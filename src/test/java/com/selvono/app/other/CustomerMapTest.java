/*
 * Robolectric tests of the first customer map screen, built directly with
 * Robolectric.buildActivity after a stub-server login rather than reached from the home page. The
 * tests wait on MapUser's bubble counts, tap markers and panel rows, and then read the intents and
 * dialogs the screen started from the application's and ShadowDialog's latest records. Results of
 * screens started for a result are passed back by hand with receiveResult. The local Host_idle
 * helper runs the main looper in short rounds with real sleeps between them, which gives
 * background work time to post back.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.panda.safe.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The customer map (module rule customerMap) counts the server's customers around the
 * device's position in bubbles, lists a bubble's customers, opens a detail page or the owner's
 * contact, and pins the customer that the customer search page hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerMapTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void reset() {
		StubServer.reset();
	}

	@After
	public void device() {
		System.clearProperty("amap.location.file");
	}

	private static ActivityController<GaodeMapActivity> openMap() throws Exception {
		// setup() takes the activity through create, start, resume and becoming visible, so the
		// map view is measured and can be touched and drawn.
		ActivityController<GaodeMapActivity> c = Robolectric.buildActivity(GaodeMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GaodeMapActivity.class)).setup();
		return c;
	}

	private static String rowTitle(ListView list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.account_name)).getText().toString();
	}

	@Test
	public void bubblesCountCustomersAroundTheFixAndOpenTheirRows() throws Exception {
		MapUser.login("zhangsan");
		MapUser.modules();
		ActivityController<GaodeMapActivity> c = openMap();
		final GaodeMapActivity map = c.get();
		final MapView mapView = map.findViewById(R.id.knd_map_gaode);
		MapUser.await(() -> MapUser.bubbles(mapView).size() == 2);
		// After waiting for two bubbles, checks their exact counts in order.
		assertEquals(Arrays.asList(1, 2), MapUser.bubbles(mapView));

		// leaving the screen and coming back brings a new fix and a new query: counts stay
		c.pause().resume();
		// Idles before waiting, so that the query started on resume has time to replace the
		// bubbles.
		Host_idle();
		MapUser.await(() -> MapUser.bubbles(mapView).size() == 2);
		assertEquals(Arrays.asList(1, 2), MapUser.bubbles(mapView));

		Marker two = null;
		for (Marker m : MapUser.markers(mapView)) {
			// A bubble carries its customers as a List; the marker with two entries is the one to
			// open, and the last such marker wins if several match.
			if (m.getObject() instanceof List && ((List<?>) m.getObject()).size() == 2) {
				two = m;
			}
		}
		MapUser.tap(mapView, two);
		View panel = map.findViewById(R.id.layout_bottom_map_crm);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("2", ((TextView) map.findViewById(R.id.tv_count)).getText().toString());
		ListView list = map.findViewById(R.id.listview);
		// The row order is not fixed: mine is the index of 科苑贸易 and 1 - mine that of the other
		// row, e.g. row 0 = 科苑物流 gives mine = 1 and checks row 0.
		int mine = rowTitle(list, 0).equals("科苑贸易") ? 0 : 1;
		assertEquals("科苑物流", rowTitle(list, 1 - mine));

		// a row's route, handed to the Baidu app in Baidu's coordinates
		MapUser.install("com.baidu.BaiduMap");
		list.getAdapter().getView(1 - mine, null, list).findViewById(R.id.daohang).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_baidu).performClick();
		// Decodes the URI so the check can compare the plain destination text.
		String route = android.net.Uri.decode(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// The expected destination is converted with the same MapUser.baidu helper and compared as
		// exact doubles.
		double[] to = MapUser.baidu(22.53966, 113.94402);
		assertTrue(route, route.contains("destination=latlng:" + to[0] + "," + to[1] + "|科苑物流"));

		// another owner's customer: the owner's contact, and a call to the owner
		list.getAdapter().getView(1 - mine, null, list).findViewById(R.id.account_msg).performClick();
		Dialog owner = ShadowDialog.getLatestDialog();
		assertEquals("李四", ((TextView) owner.findViewById(R.id.account_ownerStaffName)).getText().toString());
		assertEquals("13800000002", ((TextView) owner.findViewById(R.id.account_ownerStaffMobile)).getText().toString());
		owner.findViewById(R.id.gaode_map_call).performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("tel:13800000002", dial.getDataString());

		// the user's own customer: its detail page
		list.getAdapter().getView(mine, null, list).findViewById(R.id.account_msg).performClick();
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(detail.getStringExtra("htmlPath").endsWith("customer/index.html#!/nativeDetail/c6"));

		// a tap on the map beside the bubbles closes the panel
		MapUser.touch(mapView, 5, 5, 0, 0);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void customerSearchPinsTheChosenCustomerAndIgnoresOtherAnswers() throws Exception {
		MapUser.login("zhangsan");
		MapUser.modules();
		ActivityController<GaodeMapActivity> c = openMap();
		GaodeMapActivity map = c.get();
		final MapView mapView = map.findViewById(R.id.knd_map_gaode);
		MapUser.await(() -> MapUser.bubbles(mapView).size() == 2);

		// an address: a pin there, the customers of the same city kept
		map.findViewById(R.id.tv_search_address).performClick();
		Intent toSearch = shadowOf(map).getNextStartedActivityForResult().intent;
		final Activity search = com.selvono.Host.start(toSearch);
		android.widget.EditText words = search.findViewById(R.id.search_map_address);
		words.setText("欢乐谷");
		words.requestFocus();
		shadowOf(search).setCurrentFocus(words);
		search.findViewById(R.id.search).performClick();
		final ListView found = search.findViewById(R.id.search_data_list);
		MapUser.await(() -> found.getAdapter() != null);
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		shadowOf(map).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		Host_idle();
		// The newest marker is last in the list: the pin of the chosen address.
		Marker park = MapUser.markers(mapView).get(MapUser.markers(mapView).size() - 1);
		assertEquals(22.5406, park.getOptions().getPosition().latitude, 1e-9);
		// The address pin leaves the bubble counts as they were.
		assertEquals(Arrays.asList(1, 2), MapUser.bubbles(mapView));
		// the jump leaves the bubbles far beside the view: the map draws the pin at its centre
		Bitmap shown = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(shown));
		Bitmap icon = park.getOptions().getIcon().getBitmap();
		// Compares the icon's centre pixel with the pixel half an icon height above the view's
		// centre, i.e. the pin is drawn with its bottom at the centre; an icon 40 px high is
		// checked 20 px above the centre.
		assertEquals(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2 - icon.getHeight() / 2));

		map.findViewById(R.id.tv_search_customer).performClick();
		Intent asked = shadowOf(map).getNextStartedActivityForResult().intent;
		WebViewActivity page = (WebViewActivity) com.selvono.Host.start(asked);
		assertTrue(asked.getStringExtra("htmlPath").endsWith("customerMap/index.html"));

		// the page closes with its own answer (goNative), not a customer: nothing is pinned
		MapUser.page(page, "goNative", "{\"callFun\":\"toList\",\"param\":\"1\"}");
		shadowOf(map).receiveResult(asked, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals(Arrays.asList(1, 2), MapUser.bubbles(mapView));

		// Starts the same request intent again, giving a fresh search page.
		page = (WebViewActivity) com.selvono.Host.start(asked);
		// setAccountData followed by goBack closes the page with this customer as its result.
		MapUser.page(page, "setAccountData", "{\"id\":\"c8\",\"name\":\"南山科技\",\"address\":\"深圳市南山区南海大道 2009 号\","
				+ "\"longitude\":\"113.9292\",\"latitude\":\"22.5264\",\"ownerStaffMobile\":\"13800000001\",\"ownerStaffName\":\"张三\",\"canView\":\"1\"}");
		MapUser.page(page, "goBack");
		shadowOf(map).receiveResult(asked, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		Marker pin = MapUser.markers(mapView).get(MapUser.markers(mapView).size() - 1);
		assertEquals(22.5264, pin.getOptions().getPosition().latitude, 1e-9);
		// The pinned customer's "name" comes back under the key "title" in the first entry of the
		// marker's list.
		assertEquals("南山科技", ((List<org.json.JSONObject>) pin.getObject()).get(0).optString("title"));
	}

	@Test
	public void noCustomersNearTheFixShowsNoBubble() throws Exception {
		File fix = File.createTempFile("fix", ".properties");
		try (FileWriter w = new FileWriter(fix)) {
			w.write("latitude=23.10647\nlongitude=113.32446\naccuracy=20\n");
		}
		System.setProperty("amap.location.file", fix.getPath());
		// No MapUser.modules call is made in this test.
		MapUser.login("zhangsan");
		GaodeMapActivity map = openMap().get();
		final MapView mapView = map.findViewById(R.id.knd_map_gaode);
		// Waits for the first marker, then idles further, so that a late customer query would have
		// shown its bubbles before the check.
		MapUser.await(() -> !MapUser.markers(mapView).isEmpty());
		Host_idle();
		assertTrue(MapUser.bubbles(mapView).isEmpty());
		// The one marker left is the own-position pin, and tapping it keeps the panel hidden.
		assertEquals(1, MapUser.markers(mapView).size());
		MapUser.tap(mapView, MapUser.markers(mapView).get(0));
		assertEquals(View.GONE, map.findViewById(R.id.layout_bottom_map_crm).getVisibility());
	}

	private static void Host_idle() throws Exception {
		// Ten rounds of Host.idle(100) followed by a 30 ms sleep, so background threads get at
		// least 300 ms of real time to post their results.
		for (int i = 0; i < 10; i++) {
			com.selvono.Host.idle(100);
			Thread.sleep(30);
		}
	}
}
