/*
 * Robolectric tests, with native graphics, for device features a page reaches through the bridge:
 * business card recognition, bar code scanning, speech to text and a date/time picker. The shoot
 * helper stands in for the camera. It starts the photo screen, writes a bitmap to the file the
 * camera request names, and returns OK, or CANCELED when there is no picture. qr renders a real
 * ZXing QR code the app's decoder can read, while plain gives a flat image with no code. Each test
 * then waits for the page callback with WebPage.await and parses its argument with WebPage.arg.
 * Native graphics mode makes Bitmap compress and setPixel produce real image bytes.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.access.activity.AccessCloundVolActivity;
import com.selvono.access.activity.AccessPictureActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

/** Business cards, bar codes, voice and the date picker, through the device's camera and recognizer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebDeviceTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void freshProcess() {
		Host.freshProcess();
	}

	/** Plays the camera for the photo screen: writes the picture where it was asked to, and answers. */
	private static Activity shoot(Intent open, Bitmap picture) throws Exception {
		// The photo screen starts a camera activity for result as soon as it opens, and the shadow
		// hands that request over here.
		Activity shooter = Host.start(open);
		ShadowActivity.IntentForResult cam = shadowOf(shooter).getNextStartedActivityForResult();
		// With type "1" the caller named the target in the "path" extra. Otherwise the name is
		// whatever follows the last slash of EXTRA_OUTPUT, placed in the screen's cache dir; for
		// example ".../cache/abc.jpg" becomes "abc.jpg".
		File target = "1".equals(open.getStringExtra("type")) ? new File(open.getStringExtra("path"))
				: new File(shooter.getCacheDir(), cam.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT).toString().replaceAll(".*/", ""));
		// A null picture plays a cancelled camera: no file is written and RESULT_CANCELED is
		// returned.
		if (picture != null) {
			try (FileOutputStream out = new FileOutputStream(target)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// The result is returned against the same intent the camera was started with, so it
		// matches the screen's pending request.
		shadowOf(shooter).receiveResult(cam.intent, picture != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		return shooter;
	}

	private static Bitmap qr(String text) throws Exception {
		// The matrix is at least 240×240, and each set bit becomes a black pixel on white, giving
		// a picture the scanner can decode.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		return b;
	}

	/**
	 * A flat gray 120×80 image with no code in it, used as a card photo and as a photo that yields
	 * no scan result.
	 */
	private static Bitmap plain() {
		Bitmap b = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.LTGRAY);
		return b;
	}

	/** A card photo from the camera or the gallery goes to the recognition service and its answer to the page; none, the failure callback. */
	@Test
	public void pageRecognizesBusinessCard() throws Exception {
		// External storage is reported as mounted before the capture runs.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		WebViewActivity home = WebPage.login();
		WebPage.call(home, "kndfunc", "bcardScan", "{\"bcardType\":\"capture\",\"sCallback\":\"card\",\"fCallback\":\"noCard\"}");
		shoot(WebPage.next(), plain());
		// await waits for a loaded URL starting with the prefix, and arg parses the JSON inside
		// the call.
		JSONObject card = WebPage.arg(WebPage.await(home, "javascript:card("));
		assertTrue(card.getBoolean("status"));
		assertTrue(card.getString("fileUrl").endsWith(".png"));

		// a card picked in the gallery (the album grid, fed by the device's media store, answers with the pick)
		File saved = new File(home.getCacheDir(), "card.png");
		try (FileOutputStream out = new FileOutputStream(saved)) {
			plain().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		WebPage.call(home, "kndfunc", "bcardScan", "{\"bcardType\":\"store\",\"sCallback\":\"card2\",\"fCallback\":\"noCard\"}");
		Activity gallery = Host.start(WebPage.next());
		// The album grid's answer is delivered by calling onActivityResult reflectively, with
		// request code 1 and the picked paths in a "path" string list.
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(gallery, "onActivityResult",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 1),
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class,
						new Intent().putStringArrayListExtra("path", new ArrayList<String>(Arrays.asList(saved.getPath())))));
		assertTrue(WebPage.arg(WebPage.await(home, "javascript:card2(")).getString("fileUrl").endsWith("/card.png"));

		WebPage.call(home, "kndfunc", "bcardScan", "{\"bcardType\":\"capture\",\"sCallback\":\"card\",\"fCallback\":\"noCard\"}");
		// A cancelled camera sends the failure callback with status cancel.
		shoot(WebPage.next(), null);
		assertEquals("javascript:noCard({\"status\":\"cancel\"});", WebPage.await(home, "javascript:noCard("));

		// the gallery left with its cancel button: the failure callback too
		WebPage.webView(home).loadUrl("about:blank");
		WebPage.call(home, "kndfunc", "bcardScan", "{\"bcardType\":\"store\",\"sCallback\":\"card2\",\"fCallback\":\"noCard\"}");
		// A controller is used rather than Host.start so the album screen can be paused, stopped
		// and destroyed; the cancel callback is checked only after destroy.
		org.robolectric.android.controller.ActivityController<?> albums = org.robolectric.Robolectric.buildActivity(
				com.selvono.im.activity.ImageChooserActivity.class, WebPage.next()).setup();
		albums.get().findViewById(R.id.actionbar_right_btn).performClick();
		assertTrue(albums.get().isFinishing());
		albums.pause().stop().destroy();
		assertEquals("javascript:noCard({\"status\":\"cancel\"});", WebPage.await(home, "javascript:noCard("));
	}

	/** One scan, then a continuous scan that reports each code and shows the page's text. */
	@Test
	public void pageScansBarCodes() throws Exception {
		WebViewActivity home = WebPage.login();
		// Type 2 gives a one-shot scan, which reaches the photo screen as type "3".
		WebPage.call(home, "kndfunc", "barcodeScan", "{\"type\":2,\"sCallback\":\"scanned\"}");
		Intent once = WebPage.next();
		assertEquals("3", once.getStringExtra("type"));
		Activity scanner = shoot(once, qr("ORDER-1001"));
		assertEquals("javascript:scanned({\"result\":\"ORDER-1001\"});", WebPage.await(home, "javascript:scanned("));
		// After one code the one-shot scanner finishes.
		assertTrue(scanner.isFinishing());

		// Without a type but with result text, the scan is continuous and opens
		// AccessPictureActivity with type "4".
		WebPage.call(home, "kndfunc", "barcodeScan", "{\"sCallback\":\"scanned\",\"result\":\"请扫描货品\"}");
		Intent cont = WebPage.next();
		assertEquals(AccessPictureActivity.class.getName(), cont.getComponent().getClassName());
		assertEquals("4", cont.getStringExtra("type"));
		scanner = shoot(cont, qr("BOX-1"));
		// The prefix includes BOX-1, so the await matches this scan and not the earlier ORDER-1001
		// call.
		assertEquals("javascript:scanned({\"result\":\"BOX-1\"});", WebPage.await(home, "javascript:scanned({\"result\":\"BOX-1"));
		// The continuous scanner stays open and shows the last code on screen.
		assertFalse(scanner.isFinishing());
		TextView shown = scanner.findViewById(R.id.access_scan_value);
		assertEquals("BOX-1", shown.getText().toString());
		// a photo without a code: nothing reaches the page
		scanner.findViewById(R.id.access_scan_again).performClick();
		ShadowActivity.IntentForResult cam = shadowOf(scanner).getNextStartedActivityForResult();
		// A cancelled camera sends nothing, so the last heard URL is still the BOX-1 callback.
		shadowOf(scanner).receiveResult(cam.intent, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:scanned({\"result\":\"BOX-1\"});", WebPage.heard(home));
		// the page answers while the scanner is up: its text is shown there, no second scanner opens
		WebPage.call(home, "kndfunc", "barcodeScan", "{\"sCallback\":\"scanned\",\"result\":\"已入库 1 件\"}");
		// With the scanner already up, a second barcodeScan only updates its text and starts no
		// new screen.
		assertEquals(null, WebPage.next());
		assertEquals("已入库 1 件", shown.getText().toString());
	}

	/** Speech through the device's recognizer reaches the page (from the page and from the voice key); offline, only a message. */
	@Test
	public void pageTurnsSpeechIntoText() throws Exception {
		WebViewActivity home = WebPage.login();
		// Registering a service for the RecognitionService interface makes a recognizer look
		// available on the device; the component name is arbitrary.
		ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
		shadowOf(home.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(home.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));

		WebPage.call(home, "cloundvolfunc", "cloundVol", "{\"sCallback\":\"spoken\",\"type\":1}");
		Intent open = WebPage.next();
		assertEquals(AccessCloundVolActivity.class.getName(), open.getComponent().getClassName());
		Host.start(open);
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("明天九点拜访客户")));
		// Results are fired on the recognizer the voice screen created last, and the first phrase
		// becomes the result inside a quoted JSON string.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		assertEquals("javascript:spoken('{\"result\":\"明天九点拜访客户\"}')", WebPage.await(home, "javascript:spoken("));

		// the voice key above the keyboard answers the callback the page registered
		WebPage.call(home, "kndfunc", "showKeyboard", "{\"sCallback\":\"typed\"}");
		home.findViewById(R.id.keyboardtop_cloundvol).performClick();
		Host.start(WebPage.next());
		// ERROR_NO_MATCH reaches the page as status error with the discriminate_error text, passed
		// as an object rather than a quoted string.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals("javascript:typed({\"status\":\"error\",\"msg\":\"" + home.getString(R.string.discriminate_error) + "\"});",
				WebPage.await(home, "javascript:typed("));

		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, cloundVol shows only the voice_network_fail toast and starts no
		// screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		WebPage.call(home, "cloundvolfunc", "cloundVol", "{\"sCallback\":\"spoken\"}");
		assertEquals(home.getString(R.string.voice_network_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(null, WebPage.next());
	}

	/** The date/time picker limited to the page's range answers with the chosen value and tag. */
	@Test
	public void pagePicksDateAndTime() throws Exception {
		WebViewActivity home = WebPage.login();
		// The picker is limited to March 2026 and steps minutes by 15.
		WebPage.call(home, "calendarfunc", "setKndTime", "{\"tagID\":\"start\",\"sCallback\":\"picked\",\"format\":\"yyyy-MM-dd HH:mm\","
				+ "\"initDTime\":\"2026-03-10 09:00\",\"kndMinTime\":\"2026-03-01 08:00\",\"kndMaxTime\":\"2026-03-31 18:00\",\"minInterval\":15}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker day = dialog.findViewById(R.id.dtp_day);
		NumberPicker minute = dialog.findViewById(R.id.dtp_minute);
		// setValue does not notify the listener, so each change is also fired by hand. Day 10→12
		// and minute index 3 (0, 15, 30, 45) turn 09:00 on the 10th into 2026-03-12 09:45.
		day.setValue(12);
		shadowOf(day).getOnValueChangeListener().onValueChange(day, 10, 12);
		minute.setValue(3);
		shadowOf(minute).getOnValueChangeListener().onValueChange(minute, 0, 3);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:picked('{\"result\":\"2026-03-12 09:45\",\"tagID\":\"start\"}')", WebPage.await(home, "javascript:picked("));

		// a range that ends before it starts is refused with a message (the picker opens unlimited)
		Thread.sleep(900); // the picker ignores a second open within 800 ms of wall-clock time (a double tap)
		WebPage.call(home, "calendarfunc", "setKndTime", "{\"tagID\":\"end\",\"sCallback\":\"picked\",\"format\":\"yyyy-MM-dd\","
				+ "\"initDTime\":\"2026-03-10\",\"kndMinTime\":\"2026-03-31\",\"kndMaxTime\":\"2026-03-01\"}");
		// A minimum after the maximum brings the format_time_error toast, and confirming the
		// unlimited picker returns the initial date unchanged.
		assertEquals(home.getString(R.string.format_time_error), ShadowToast.getTextOfLatestToast());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:picked('{\"result\":\"2026-03-10\",\"tagID\":\"end\"}')", WebPage.await(home, "javascript:picked('{\"result\":\"2026-03-10\""));

		// a dotted format with its range: the picker opens, limited to the range
		Thread.sleep(900);
		// The initial date of April 10 lies past the March range. Confirming without a change
		// returns 2026-03-31, written with dashes even though the input used dots.
		WebPage.call(home, "calendarfunc", "setKndTime", "{\"tagID\":\"day\",\"sCallback\":\"picked\",\"format\":\"yyyy.MM.dd\","
				+ "\"initDTime\":\"2026.04.10\",\"kndMinTime\":\"2026.03.01\",\"kndMaxTime\":\"2026.03.31\"}");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String day31 = WebPage.await(home, "javascript:picked('{\"result\":\"2026-03-31");
		// Only the prefix and the tag are checked, not the exact rest of the answer.
		assertTrue(day31, day31.startsWith("javascript:picked('{\"result\":\"2026-03-31") && day31.contains("\"tagID\":\"day\""));
	}
}
