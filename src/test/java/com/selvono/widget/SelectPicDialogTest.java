/*
 * Shows SelectPicDialog under Robolectric with a plain Application, passing a click listener that
 * records the id of the tapped view. The test checks that the camera entry inflates with its text,
 * that a tap on it reaches the listener without closing the dialog, and that the cancel entry
 * dismisses it.
 */
package com.selvono.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.panda.safe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resource pipeline from code to screen: the sheet inflates its layout and reports taps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectPicDialogTest {
	@Test
	public void cameraTapGoesToTheCallerAndCancelDismisses() {
		// A one-slot array, because the lambda can't assign a local. It starts at 0, so a tap that
		// never reaches the listener fails the id check.
		final int[] clicked = {0};
		SelectPicDialog dialog = new SelectPicDialog(RuntimeEnvironment.getApplication(), v -> clicked[0] = v.getId());
		dialog.show();
		TextView camera = dialog.findViewById(R.id.pop_choose_carme_txt);
		assertEquals("拍照", camera.getText().toString());
		camera.performClick();
		assertEquals(R.id.pop_choose_carme_txt, clicked[0]);
		// The camera tap goes to the caller only and leaves the dialog showing.
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.pop_choose_cancel_txt).performClick();
		assertFalse(dialog.isShowing());
	}
}
