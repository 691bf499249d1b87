package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.panda.safe.R;
import com.selvono.Host;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * A page's correctLocation without showMap lets the user re-pick the place:
 * the given point's address and nearby places, a pan or a keyword search for others, and the chosen
 * place handed back to the page's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class CorrectLocationTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/** Starts what the screen asked for with startActivityForResult. */
	private static Activity startAsked(Activity from, int[] requestCode, Intent[] asked) throws Exception {
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		requestCode[0] = r.requestCode;
		asked[0] = r.intent;
		return Host.start(r.intent);
	}

	/** Hands the finished screen's result back to the one that asked for it. */
	private static void answer(Activity asker, Intent asked, Activity answered) {
		shadowOf(asker).receiveResult(asked, shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent());
		Host.idle(100);
	}

	private static String row(ListView list, int i, int id) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void pickedPlaceGoesBackToThePage() throws Exception {
		WebViewActivity home = MapUser.login("zhangsan");
		MapUser.page(home, "correctLocation", "{\"longitude\":\"113.94402\",\"latitude\":\"22.53966\",\"address\":\"科苑路 15 号\","
				+ "\"title\":\"科苑贸易\",\"showMap\":false,\"sCallback\":\"setPlace\"}");
		int[] code = new int[1];
		Intent[] asked = new Intent[1];
		final Activity correct = startAsked(home, code, asked);
		assertEquals(1001, code[0]);
		Intent toCorrect = asked[0];
		MapUser.await(() -> correct.findViewById(R.id.layout_bottom_map_crm).getVisibility() == View.VISIBLE);
		ListView given = correct.findViewById(R.id.listview);
		assertEquals("科苑贸易", row(given, 0, R.id.account_name));

		correct.findViewById(R.id.change_error_map_crm).performClick();
		final Activity pick = startAsked(correct, code, asked);
		Intent toPick = asked[0];
		final ListView places = pick.findViewById(R.id.listview);
		MapUser.await(() -> places.getAdapter() != null);
		final TextView centre = pick.findViewById(R.id.account_name);
		assertEquals("广东省深圳市南山区科苑路15号", centre.getText().toString());
		assertEquals("科苑商务大厦", row(places, 0, R.id.account_name));
		assertEquals("科技园地铁站", row(places, 1, R.id.account_name));

		// a tap on the map hides the confirm button; a pan brings a new centre and it back
		MapView mapView = pick.findViewById(R.id.map_gaode_change_error);
		MapUser.touch(mapView, 100, 300, 0, 0);
		assertEquals(View.GONE, pick.findViewById(R.id.account_msg).getVisibility());
		MapUser.touch(mapView, 360, 600, 0, -60);
		MapUser.await(() -> !centre.getText().toString().equals("广东省深圳市南山区科苑路15号"));
		assertEquals(View.VISIBLE, pick.findViewById(R.id.account_msg).getVisibility());

		// the keyword search: nothing found, then a park
		pick.findViewById(R.id.tv_search_address).performClick();
		final Activity search = startAsked(pick, code, asked);
		Intent toSearch = asked[0];
		EditText words = search.findViewById(R.id.search_map_address);
		// the user's finger in the box (Robolectric keeps the activity's focus apart from the views')
		words.requestFocus();
		shadowOf(search).setCurrentFocus(words);
		words.setText("不存在的地方");
		search.findViewById(R.id.search).performClick();
		MapUser.await(() -> search.getString(R.string.sorry_no_data).equals(ShadowToast.getTextOfLatestToast()));
		words.setText("公园");
		search.findViewById(R.id.search).performClick();
		final ListView found = search.findViewById(R.id.search_data_list);
		MapUser.await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 2);
		assertEquals("深圳湾公园", row(found, 0, R.id.account_name_search));
		assertEquals("莲花山公园", row(found, 1, R.id.account_name_search));
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		answer(pick, toSearch, search);
		MapUser.await(() -> "深圳湾公园".equals(row(places, 0, R.id.account_name)));

		// the second place of the list, confirmed
		String second = row(places, 1, R.id.account_name);
		places.performItemClick(places.getAdapter().getView(1, null, places), 1, 1);
		Host.idle(200);
		pick.findViewById(R.id.account_msg).performClick();
		answer(correct, toPick, pick);
		answer(home, toCorrect, correct);
		String heard = MapUser.heard(home);
		assertTrue(heard, heard.startsWith("javascript:setPlace({"));
		JSONObject place = new JSONObject(heard.substring("javascript:setPlace(".length(), heard.length() - 2));
		assertEquals(second, place.getString("title"));
		assertEquals("深圳市", place.getString("city"));
		assertEquals(place.getString("poiItems_pl"), place.getString("latitude") + "," + place.getString("longitude"));
	}
}
