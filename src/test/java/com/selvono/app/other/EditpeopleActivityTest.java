package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.app.main.view.MainFragmentActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/** The own profile, opened from the work-bench's header: phone edited, avatar taken by camera, cropped and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class EditpeopleActivityTest {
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

	private static JSONObject staff(String id) throws Exception {
		return new JSONObject(Flow.server("GET", "https://www.app-host.example/xweb/v1/staffs/get-staff/" + id, null)).getJSONObject("data");
	}

	/** Starts the screen a startActivityForResult asked for, and hands its result back when it has finished. */
	private static void answer(Activity caller, ShadowActivity.IntentForResult asked, Activity callee) {
		shadowOf(caller).receiveResult(asked.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** The next screen asked for with startActivityForResult by the given action, passing over others (the home page's). */
	private static ShadowActivity.IntentForResult asked(Activity a, String action) {
		ShadowActivity.IntentForResult r;
		while ((r = shadowOf(a).getNextStartedActivityForResult()) != null && !action.equals(r.intent.getAction())) {
		}
		return r;
	}

	@Test
	public void editPhoneAndAvatar() throws Exception {
		Activity home = Flow.login(Flow.loginScreen(), "zhangsan", "123456");
		Activity bench = Host.start(new Intent(home, MainFragmentActivity.class));
		bench.findViewById(R.id.desktop_top_layout).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(bench).getNextStartedActivityForResult();
		Activity edit = Host.start(asked.intent);
		assertTrue(Host.texts(edit).contains("13800000001"));

		// phone
		edit.findViewById(R.id.layout_edit_phone).performClick();
		ShadowActivity.IntentForResult askPhone = shadowOf(edit).getNextStartedActivityForResult();
		Activity next = Host.start(askPhone.intent);
		Flow.type(next, R.id.editle_title, "13912345678");
		next.findViewById(R.id.edit_me_actionbar).findViewById(R.id.header_view_right).performClick();
		assertTrue(Flow.until(next::isFinishing, 5000));
		answer(edit, askPhone, next);
		assertEquals("13912345678", ((TextView) edit.findViewById(R.id.edit_phone_crm)).getText().toString());
		assertTrue(Flow.until(() -> {
			try {
				return "13912345678".equals(staff("1001").optString("phone"));
			} catch (Exception e) {
				return false;
			}
		}, 5000));

		// avatar: the sheet's camera; a cancelled shot changes nothing
		edit.findViewById(R.id.layout_edit_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pop_choose_carme_txt).performClick();
		ShadowActivity.IntentForResult camera = asked(edit, MediaStore.ACTION_IMAGE_CAPTURE);
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertNull(asked(edit, "com.android.camera.action.CROP"));
		edit.findViewById(R.id.layout_edit_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pop_choose_carme_txt).performClick();
		camera = asked(edit, MediaStore.ACTION_IMAGE_CAPTURE);
		// the camera (a device) writes its picture where it was asked to
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap shot = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.BLUE);
		try (FileOutputStream o = new FileOutputStream(new File(out.getPath()))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = asked(edit, "com.android.camera.action.CROP");
		assertEquals(out, crop.intent.getData());
		// the crop screen answers the 150 x 150 square
		Bitmap square = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.BLUE);
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", square));
		// uploaded; the staff record then gets the new picture's address
		assertTrue(Flow.until(() -> {
			try {
				return staff("1001").optString("imageAddress").startsWith("https://www.service-host.example/mxm/uf/employee/photo/1001_");
			} catch (Exception e) {
				return false;
			}
		}, 8000));
		assertEquals(1002, shadowOf(edit).getResultCode());
		// a second change in the same screen uploads the new crop too, not the bundled placeholder
		String first = staff("1001").optString("imageAddress");
		edit.findViewById(R.id.layout_edit_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pop_choose_carme_txt).performClick();
		camera = asked(edit, MediaStore.ACTION_IMAGE_CAPTURE);
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		crop = asked(edit, "com.android.camera.action.CROP");
		square.eraseColor(Color.RED);
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", square));
		assertTrue(Flow.until(() -> {
			try {
				// the upload stores a path first; the address follows once the app sends it
				String now = staff("1001").optString("imageAddress");
				return !first.equals(now) && now.startsWith("https://www.service-host.example/mxm/uf/employee/photo/1001_");
			} catch (Exception e) {
				return false;
			}
		}, 8000));
		java.io.ByteArrayOutputStream placeholder = new java.io.ByteArrayOutputStream();
		BitmapFactory.decodeResource(edit.getResources(), R.drawable.ic_list_man).compress(Bitmap.CompressFormat.JPEG, 100, placeholder);
		byte[] second = new java.net.URL(staff("1001").optString("imageAddress")).openStream().readAllBytes();
		assertFalse(java.util.Arrays.equals(placeholder.toByteArray(), second));
		// after a restart the profile loads the picture from its saved address, as saved (no "?t=" added)
		Flow.freshProcess();
		bench = Host.start(new Intent(Host.await(Host.launch(), WebViewActivity.class, 15000), MainFragmentActivity.class));
		bench.findViewById(R.id.desktop_top_layout).performClick();
		Host.start(shadowOf(bench).getNextStartedActivityForResult().intent);
		assertTrue(Flow.until(() -> ImageLoader.getInstance().getMemoryCache().keys().stream()
				.anyMatch(k -> k.startsWith("https://www.service-host.example/mxm/uf/employee/photo/1001_") && !k.contains("?t=")), 8000));
	}
}
