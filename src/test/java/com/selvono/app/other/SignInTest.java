/*
 * Drives the sign-in screen (LocationActivity) at the device's position after a login. It checks
 * the resolved address and today's date, picks the third nearby customer and attaches a camera
 * photo through takePhoto. It signs, then reads the stored records back from the stub server
 * through signs() to check the customer, uploaded picture, city and latitude. The main test also
 * deletes a photo through the picture viewer and shows that a photo file gone before the upload
 * fails and adds no record. The last test writes a location file with enabled=false and points the
 * amap.location.file property at it; device() clears that property after every test.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

/**
 * Sign-in at the device's position (module rule sign_in): the nearby
 * customers of the server, a photo from the camera shown in the picture viewer, the upload and the
 * sign record stored on the server; an upload that fails signs nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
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
		// Cleared after every test, so the disabled location written by the last test does not
		// reach later tests in the same JVM.
		System.clearProperty("amap.location.file");
	}

	/** The signs the server holds for the account that logged in last. */
	private static JSONArray signs() throws Exception {
		// Queries the stub server directly with a new OkHttpClient, outside the app, and returns
		// the "data" array of its JSON answer.
		Request get = new Request.Builder().url("https://www.app.example/xweb/v1/staff_signs").build();
		try (Response r = new OkHttpClient().newCall(get).execute()) {
			return new JSONObject(r.body().string()).getJSONArray("data");
		}
	}

	/** Taps the camera entry and plays the camera app: it writes a photo and answers OK. */
	private static File takePhoto(final LocationActivity sign) throws Exception {
		// The camera entry opens an intermediate activity, and that activity starts the camera for
		// a result.
		sign.findViewById(R.id.go_picture_location).performClick();
		Activity access = MapUser.next();
		ShadowActivity.IntentForResult asked = shadowOf(access).getNextStartedActivityForResult();
		Intent camera = asked.intent;
		// The photo is written to the path the intermediate activity received in its "path" extra,
		// so the app finds the file where it expects it.
		File photo = new File(access.getIntent().getStringExtra("path"));
		// A 960 by 1200 bitmap filled with one colour, saved as PNG. Its width lets the viewer
		// check below show that the picture is scaled down.
		Bitmap shot = Bitmap.createBitmap(960, 1200, Bitmap.Config.ARGB_8888);
		shot.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The camera answers OK with no data intent; the app has to pick the photo up from the
		// file.
		shadowOf(access).receiveResult(camera, Activity.RESULT_OK, null);
		// Returns only after the preview is visible, giving callers the file to delete or compare.
		MapUser.await(() -> sign.findViewById(R.id.picture_location).getVisibility() == View.VISIBLE);
		return photo;
	}

	@Test
	public void signInWithACustomerAndAPhotoIsStoredOnTheServer() throws Exception {
		// the device's storage card, where the camera puts its photos
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MapUser.login("zhangsan");
		MapUser.modules();
		final LocationActivity sign = (LocationActivity) MapUser.open(LocationActivity.class);
		// A non-empty title shows the position has been resolved to an address before the test
		// reads the fields.
		MapUser.await(() -> ((TextView) sign.findViewById(R.id.text_loaction_title)).getText().length() > 0);
		// The date field shows today as yyyy-MM-dd.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				((TextView) sign.findViewById(R.id.data_loacation)).getText().toString());
		assertTrue(((TextView) sign.findViewById(R.id.text_loaction)).getText().toString().startsWith("广东省 深圳市 南山区"));
		assertEquals("社区便民服务中心", ((TextView) sign.findViewById(R.id.text_loaction_title)).getText().toString());

		sign.findViewById(R.id.go_sign_lacation).performClick();
		final ListView nearby = sign.findViewById(R.id.location_data_list);
		MapUser.await(() -> nearby.getAdapter() != null);
		// The server offers three nearby customers; the one at index 2 is picked, and its id c8
		// appears in the stored record.
		assertEquals(3, nearby.getAdapter().getCount());
		View third = nearby.getAdapter().getView(2, null, nearby);
		assertEquals("南山科技", ((TextView) third.findViewById(R.id.account_name_location)).getText().toString());
		nearby.performItemClick(third, 2, 2);

		File photo = takePhoto(sign);
		// the preview opens the picture viewer on the photo
		sign.findViewById(R.id.picture_location).performClick();
		// The preview starts the viewer for a result, passing the photo's path in the "filepath"
		// extra.
		Intent view = shadowOf(sign).getNextStartedActivityForResult().intent;
		assertEquals(photo.getPath(), view.getStringExtra("filepath"));
		Activity viewer = Host.start(view);
		Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		// The 960-pixel-wide photo is shown at most 480 pixels wide.
		assertTrue(shown.getWidth() <= 480 && shown.getWidth() > 0);
		viewer.finish();

		sign.findViewById(R.id.sign_loaction_button).performClick();
		// Success shows sign_in_success and then starts the sign record page.
		MapUser.await(() -> RuntimeEnvironment.getApplication().getString(R.string.sign_in_success).equals(ShadowToast.getTextOfLatestToast()));
		Intent record = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(record.getStringExtra("htmlPath").endsWith("signRecord/index.html"));
		JSONArray signs = signs();
		// Exactly one record after the first sign.
		assertEquals(1, signs.length());
		JSONObject stored = signs.getJSONObject(0);
		assertEquals("c8", stored.getString("customerId"));
		// A non-empty picFileId shows the photo was uploaded and linked to the record.
		assertFalse(stored.getString("picFileId").isEmpty());
		assertEquals("深圳市", stored.getString("city"));
		// The stored latitude is the device position, 22.54043449, not a customer's.
		assertEquals(22.54043449, Double.parseDouble(stored.getString("latitude")), 1e-9);

		// the viewer's delete button drops a photo before signing
		File dropped = takePhoto(sign);
		sign.findViewById(R.id.picture_location).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(sign).getNextStartedActivityForResult();
		Activity shown2 = Host.start(asked.intent);
		// Robolectric does not route the viewer's result back by itself, so the test delivers its
		// result code and intent to the sign screen.
		shown2.findViewById(R.id.header_view_right).performClick();
		shadowOf(sign).receiveResult(asked.intent, shadowOf(shown2).getResultCode(), shadowOf(shown2).getResultIntent());
		// Deleting in the viewer removes the file and hides the preview.
		assertFalse(dropped.exists());
		assertEquals(View.GONE, sign.findViewById(R.id.picture_location).getVisibility());

		// a photo gone before the upload: the upload fails and nothing more is signed
		File second = takePhoto(sign);
		// The file is deleted after the preview appears, so the upload cannot read it.
		assertTrue(second.delete());
		sign.findViewById(R.id.sign_loaction_button).performClick();
		MapUser.await(() -> RuntimeEnvironment.getApplication().getString(R.string.upload_failure).equals(ShadowToast.getTextOfLatestToast()));
		// A failed upload leaves the server's count at one.
		assertEquals(1, signs().length());
	}

	@Test
	public void aSignWithoutTheRecordPageClosesTheForm() throws Exception {
		MapUser.login("zhangsan");
		final LocationActivity sign = (LocationActivity) MapUser.open(LocationActivity.class);
		MapUser.await(() -> ((TextView) sign.findViewById(R.id.text_loaction_title)).getText().length() > 0);
		sign.findViewById(R.id.go_sign_lacation).performClick();
		final ListView nearby = sign.findViewById(R.id.location_data_list);
		MapUser.await(() -> nearby.getAdapter() != null);
		nearby.performItemClick(nearby.getAdapter().getView(2, null, nearby), 2, 2);
		sign.findViewById(R.id.sign_loaction_button).performClick();
		MapUser.await(() -> RuntimeEnvironment.getApplication().getString(R.string.sign_in_success).equals(ShadowToast.getTextOfLatestToast()));
		// Signing succeeds without a photo.
		assertEquals(1, signs().length());
		assertEquals(View.GONE, sign.findViewById(R.id.layout_sign).getVisibility());
		assertEquals(View.VISIBLE, sign.findViewById(R.id.go_sign_lacation).getVisibility());
	}

	@Test
	public void withoutAFixThereIsNoSignEntry() throws Exception {
		File fix = File.createTempFile("fix", ".properties");
		try (FileWriter w = new FileWriter(fix)) {
			// A position file whose enabled flag is false.
			w.write("latitude=22.54\nlongitude=113.93\nenabled=false\n");
		}
		// Set before the login and screen opening that follow; device() removes it after the test.
		System.setProperty("amap.location.file", fix.getPath());
		MapUser.login("zhangsan");
		final LocationActivity sign = (LocationActivity) MapUser.open(LocationActivity.class);
		// Without an enabled position, only the gone variant of the sign entry is shown, and
		// location_error is toasted.
		MapUser.await(() -> sign.findViewById(R.id.go_sign_lacation_gone).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, sign.findViewById(R.id.go_sign_lacation).getVisibility());
		assertEquals(sign.getString(R.string.location_error), ShadowToast.getTextOfLatestToast());
	}
}
