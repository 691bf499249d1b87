package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.access.activity.AccessPictureActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;

import stubserver.StubServer;

/** A QR code shown by the web login is scanned from Settings and confirmed; a used code is refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrLoginTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/** Taps the scan row and plays the camera: it photographs a QR code holding the text. */
	private static void scan(Activity set, String text) throws Exception {
		set.findViewById(R.id.qr_code_rl).performClick();
		Activity scan = Host.await(set, AccessPictureActivity.class, 2000);
		ShadowActivity.IntentForResult camera = shadowOf(scan).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				photo.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// the file behind the provider's address (the scan's picture lies in the cache directory)
		try (OutputStream o = new java.io.FileOutputStream(new java.io.File(scan.getCacheDir(), out.getLastPathSegment()))) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		shadowOf(scan).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(scan.isFinishing());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(set.getString(R.string.scan_success_login), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void confirmScannedLogin() throws Exception {
		Activity set = Flow.settings("zhangsan", "123456");
		scan(set, "QR-LOGIN-0001");
		com.selvono.Host.idle(3000);
		org.robolectric.shadows.ShadowToast.reset();
		// the same code again has been used up
		scan(set, "QR-LOGIN-0001");
		assertTrue(Flow.toastSays(set.getString(R.string.scan_login_failed), 5000));
	}
}
