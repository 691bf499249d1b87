/*
 * Robolectric tests that open the showMap customer map from a logged-in home page against a stub
 * server, and read the map through MapUser's bubble counts and marker lists. The customer query
 * and the bubbling finish asynchronously, so each check polls with MapUser.await until the bubble
 * list equals the expected list instead of asserting at once. One test fixes the device position
 * with a temporary properties file named by the amap.location.file system property, and the @After
 * hook clears that property again. Dropdown rows are read and clicked through the popup's ListView
 * adapter.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.panda.safe.R;
import com.selvono.Host;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The customer map of the bridge's showMap counts every customer of the
 * server (its Base64/3DES replies decoded by the app) and narrows them by name, by provider (role
 * 001) or by retailer level (role 002), chosen from the dropdown rows.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerMap2Test {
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
		// Resets the stub server's data before each test, so a change made with StubServer.set,
		// such as the unreadable latitude below, does not carry into the next test.
		StubServer.reset();
	}

	/** The home page's showMap, as the page calls it. */
	private static GaodeMapActivity2 showMap(String user) throws Exception {
		WebViewActivity home = MapUser.login(user);
		MapUser.page(home, "showMap");
		Activity map = MapUser.next();
		final MapView mapView = map.findViewById(R.id.knd_map_gaode);
		// Waits for six bubbles, the count the stub's customers give for both roles used here, so
		// callers start from a fully loaded map.
		MapUser.await(() -> MapUser.bubbles(mapView).size() == 6);
		return (GaodeMapActivity2) map;
	}

	private static List<String> rows(PopupWindow popup) {
		ListView list = popup.getContentView().findViewById(R.id.data_listview);
		List<String> out = new ArrayList<String>();
		// getView with a null convertView builds a fresh row for each index, so the texts come
		// from the adapter's data even though the popup's list is never laid out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.add(((TextView) row.findViewById(R.id.title_item)).getText().toString());
		}
		return out;
	}

	private static void choose(PopupWindow popup, int row) {
		ListView list = popup.getContentView().findViewById(R.id.data_listview);
		// Passes the row's view, with position and id both set to the row, so the list's
		// item-click listener fires as it would for a tap.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	private static void awaitBubbles(final MapView mapView, final List<Integer> expected) throws Exception {
		// List.equals also compares order, so the expected counts must follow the order in which
		// MapUser.bubbles reports the bubbles.
		MapUser.await(() -> MapUser.bubbles(mapView).equals(expected));
	}

	@After
	public void device() {
		System.clearProperty("amap.location.file");
	}

	@Test
	public void providerSeesAllCustomersAndNarrowsByNameAndProvider() throws Exception {
		// a provider far from every customer, so that its own pin stands alone at zoom 5
		File fix = File.createTempFile("fix", ".properties");
		try (FileWriter w = new FileWriter(fix)) {
			// Three keys in properties form: latitude, longitude and an accuracy of 20.
			w.write("latitude=39.90923\nlongitude=116.397428\naccuracy=20\n");
		}
		System.setProperty("amap.location.file", fix.getPath());
		GaodeMapActivity2 map = showMap("fuwu");
		final MapView mapView = map.findViewById(R.id.knd_map_gaode);
		// Six bubbles: five with one customer and one with two.
		assertEquals(Arrays.asList(1, 1, 1, 1, 1, 2), MapUser.bubbles(mapView));
		// The provider role shows the provider dropdown and hides the level dropdown;
		// retailerNarrowsByLevel checks the reverse.
		assertEquals(View.VISIBLE, map.findViewById(R.id.service_type_rl).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.level_rule_type_rl).getVisibility());

		// the own-position pin holds no customers: a tap on it opens nothing
		for (Marker m : MapUser.markers(mapView)) {
			// Only markers without an attached object are tapped; each tap must leave the bottom
			// panel hidden.
			if (m.getObject() == null) {
				MapUser.tap(mapView, m);
			}
		}
		assertEquals(View.GONE, map.findViewById(R.id.layout_bottom_map_crm).getVisibility());

		EditText name = map.findViewById(R.id.tv_search_customer);
		name.setText("科苑");
		// The IME search action runs the same name search as the keyboard's search key.
		name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		awaitBubbles(mapView, Arrays.asList(2));
		// The last marker is tapped; tv_count then reading 2 confirms that it was the bubble of
		// the two matching customers.
		MapUser.tap(mapView, MapUser.markers(mapView).get(MapUser.markers(mapView).size() - 1));
		assertEquals("2", ((TextView) map.findViewById(R.id.tv_count)).getText().toString());
		ListView list = map.findViewById(R.id.listview);
		assertEquals("华东销售组", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.account_title)).getText().toString());

		// a name nobody has: no bubble at all
		name.setText("不存在的客户");
		// Clicking tv_search_ll also runs the name search; no match leaves the bubble list equal
		// to an empty list.
		map.findViewById(R.id.tv_search_ll).performClick();
		awaitBubbles(mapView, new ArrayList<Integer>());

		// an address found by the search stays pinned through the next reload
		map.findViewById(R.id.tv_search_address).performClick();
		// Robolectric does not start activities by itself: the requested intent is started by
		// hand, and below its result is handed back with receiveResult.
		android.content.Intent toSearch = shadowOf(map).getNextStartedActivityForResult().intent;
		final Activity search = Host.start(toSearch);
		EditText words = search.findViewById(R.id.search_map_address);
		words.setText("深圳湾");
		words.requestFocus();
		shadowOf(search).setCurrentFocus(words);
		search.findViewById(R.id.search).performClick();
		final ListView found = search.findViewById(R.id.search_data_list);
		MapUser.await(() -> found.getAdapter() != null);
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		shadowOf(map).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

		// Clears the name first, so the provider filter below is not also narrowed by the stale
		// name.
		name.setText("");
		map.findViewById(R.id.service_type_rl).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals(Arrays.asList("选择所有", "总公司", "销售部", "技术部", "华东销售组"), rows(popup));
		// Index 4 is 华东销售组; index 0 is the select-all row.
		choose(popup, 4);
		awaitBubbles(mapView, Arrays.asList(1, 1, 2));
		assertEquals("华东销售组", ((TextView) map.findViewById(R.id.service_type_name_tv)).getText().toString());
		int pins = 0;
		for (Marker m : MapUser.markers(mapView)) {
			// Counts the markers that carry no customers and sit at latitude 22.50751 (within
			// 1e-9); exactly one means the address pin survived the filtered reload and was not
			// added twice.
			if (m.getObject() == null && Math.abs(m.getOptions().getPosition().latitude - 22.50751) < 1e-9) {
				pins++;
			}
		}
		assertEquals(1, pins);
	}

	@Test
	public void aCustomerWithUnreadableCoordinatesLeavesTheOthersOnTheMap() throws Exception {
		// Makes the first customer's latitude unreadable; the retailer's map then shows one
		// single-customer bubble fewer than the six it shows otherwise.
		StubServer.set("customers.0.latitude", "unknown");
		WebViewActivity home = MapUser.login("lingshou");
		MapUser.page(home, "showMap");
		// Does not use showMap, which would wait for six bubbles forever.
		final MapView mapView = MapUser.next().findViewById(R.id.knd_map_gaode);
		awaitBubbles(mapView, Arrays.asList(1, 1, 1, 1, 2));
	}

	@Test
	public void retailerNarrowsByLevel() throws Exception {
		GaodeMapActivity2 map = showMap("lingshou");
		final MapView mapView = map.findViewById(R.id.knd_map_gaode);
		// The retailer role hides both the provider dropdown and the address search.
		assertEquals(View.GONE, map.findViewById(R.id.service_type_rl).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.tv_search_address).getVisibility());
		map.findViewById(R.id.level_rule_type_rl).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals(Arrays.asList("选择所有", "金牌客户", "银牌客户", "普通客户"), rows(popup));
		// Index 2 is 银牌客户.
		choose(popup, 2);
		awaitBubbles(mapView, Arrays.asList(1, 1));
		assertEquals("银牌客户", ((TextView) map.findViewById(R.id.level_rule_type_name_tv)).getText().toString());
		Host.idle(100);
	}
}
