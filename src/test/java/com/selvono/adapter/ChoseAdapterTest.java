/*
 * Opens the place picker at fixed coordinates and waits until its list holds at least two places.
 * It checks that the first row has a name, an address and a hidden go-there mark. After the second
 * row is tapped, only that row shows the mark, even when a row view is reused.
 */
package com.selvono.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.app.other.Map_change_error_next_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The nearby list row of the place picker: name and address, the go-there mark on the tapped row only. */
@RunWith(RobolectricTestRunner.class)
public class ChoseAdapterTest {
	@Before
	public void fresh() {
		Host.freshProcess();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void tappedRowAloneShowsItsMark() throws Exception {
		Host.grantAll();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Map_change_error_next_Activity.class);
		intent.putExtra("latitude", 22.53966);
		intent.putExtra("longitude", 113.94402);
		Activity pick = Host.start(intent);
		ListView places = pick.findViewById(R.id.listview);
		// Polls at most 100 rounds of idling and a 20 ms sleep, and stops as soon as the adapter
		// exists and has two rows. The null check comes first because the list has no adapter
		// before its places arrive. If time runs out, the assertion below fails.
		for (int i = 0; i < 100 && (places.getAdapter() == null || places.getAdapter().getCount() < 2); i++) {
			Host.idle(50);
			Thread.sleep(20);
		}
		assertTrue(places.getAdapter().getCount() >= 2);
		View first = places.getAdapter().getView(0, null, places);
		assertFalse(text(first, R.id.account_name).isEmpty());
		assertTrue(text(first, R.id.account_address).length() > 0);
		assertEquals(View.GONE, first.findViewById(R.id.daohang).getVisibility());

		// The tapped view is a fresh one from getView rather than a child of the list, and the
		// position and id are both 1, the second place.
		places.performItemClick(places.getAdapter().getView(1, null, places), 1, 1);
		Host.idle(200);
		assertEquals(View.GONE, places.getAdapter().getView(0, null, places).findViewById(R.id.daohang).getVisibility());
		assertEquals(View.VISIBLE, places.getAdapter().getView(1, null, places).findViewById(R.id.daohang).getVisibility());
		// a recycled row takes the state of the row it now shows
		View recycled = places.getAdapter().getView(0, places.getAdapter().getView(1, null, places), places);
		// The row 1 view, whose mark is visible, is passed in as the convertView for row 0. The
		// mark must come back GONE, so getView has to set the mark's visibility for every row, not
		// only for the tapped one.
		assertEquals(View.GONE, recycled.findViewById(R.id.daohang).getVisibility());
	}
}
