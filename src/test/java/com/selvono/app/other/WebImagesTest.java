/*
 * Robolectric tests of the picture calls that a page makes on the web bridge. Each test logs in
 * with WebPage.login, calls a bridge method by name through WebPage.call, then checks either the
 * Intent the app asked to start (WebPage.next or awaitNext) or the javascript: URL loaded back
 * into the page. The picture helper writes the one-colour PNGs that stand in for downloaded files,
 * camera output and gallery picks. The camera helper plays the system camera for the app's photo
 * screen. StubServer answers the network calls and is shared by every test in the class.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.access.activity.AccessPictureActivity;
import com.selvono.data.db.IMFileDao;
import com.selvono.im.activity.ImageChooserActivity;
import com.selvono.im.activity.ImageViewPagerActivity;
import com.selvono.net.FilePathUtils;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

/** A page shows pictures, takes or picks a photo (and uploads it), and the picture viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebImagesTest {
	/**
	 * Origin for every picture, download and upload URL in these tests, so the sha-bearing and
	 * plain URLs below all point at the stub server's routes.
	 */
	private static final String APP = "https://www.app-host.example";

	/**
	 * Started once for the whole class rather than per test, so every test talks to the same
	 * running server.
	 */
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/**
	 * Runs before each test; every test then performs its own login, so no test relies on screens
	 * left open by another.
	 */
	@Before
	public void freshProcess() {
		Host.freshProcess();
	}

	/**
	 * Writes a 64x48 PNG of one colour to the given file and returns that file, so a call can
	 * create the picture and pass it on in one expression.
	 */
	static File picture(File file, int color) throws Exception {
		// FileOutputStream cannot create missing folders, so the default image and file paths are
		// made first.
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 makes no difference; the file only has
			// to be a decodable, non-empty image.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The picture pager from a list of pictures (plain and already downloaded ones), one local picture, and the save screen. */
	@Test
	public void pageShowsPictures() throws Exception {
		WebViewActivity home = WebPage.login();
		// Three plain URLs with curIndex 2: the pager Intent is expected to carry all three in the
		// "path" extra and 2 in "cur".
		WebPage.call(home, "kndfunc", "browseImages", "{\"curIndex\":2,\"imgs\":[{\"url\":\"" + APP + "/uf/icon/a.png\"},{\"url\":\""
				+ APP + "/uf/icon/b.png\"},{\"url\":\"" + APP + "/uf/icon/c.png\"}]}");
		Intent pager = WebPage.next();
		assertEquals(3, pager.getStringArrayListExtra("path").size());
		assertEquals(2, pager.getIntExtra("cur", -1));
		// curIndex 2 is the third of three pictures, so the started pager's label reads "3/3"
		// (one-based position over the count).
		assertTrue(Host.texts(Host.start(pager)).contains("3/3"));

		// two pictures the app already downloaded, by their sha
		String dir = FilePathUtils.getInstance().getDefaultFilePath();
		File red = picture(new File(dir, "red.png"), Color.RED);
		File blue = picture(new File(dir, "blue.png"), Color.BLUE);
		IMFileDao dao = new IMFileDao(home);
		// Records each local file under a sha ("shared1", "shared2"); browseImages is expected to
		// swap a URL carrying that sha for the recorded path, as the next assertion checks.
		dao.addDownloadInfo("{}", "shared1", red.getPath(), "" + red.length());
		dao.addDownloadInfo("{}", "shared2", blue.getPath(), "" + blue.length());
		WebPage.call(home, "kndfunc", "browseImages", "{\"curIndex\":1,\"imgs\":[{\"url\":\"" + APP + "/f?id=1&sha=shared1\"},{\"url\":\""
				+ APP + "/f?id=2&sha=shared2\"}]}");
		pager = WebPage.next();
		// Both URLs carry known shas, so both come back as local paths in their original order,
		// and cur stays 1.
		assertEquals(Arrays.asList(red.getPath(), blue.getPath()), pager.getStringArrayListExtra("path"));
		assertEquals(1, pager.getIntExtra("cur", -1));
		// a kept one, a plain one and one still to download
		WebPage.call(home, "kndfunc", "browseImages", "{\"imgs\":[{\"url\":\"" + APP + "/f?id=1&sha=shared1\"},{\"url\":\"" + APP
				+ "/uf/icon/b.png\"},{\"name\":\"c.png\",\"size\":\"300\",\"url\":\"" + APP + "/uf/icon/c.png?id=3&sha=fresh3\"}]}");
		// The third URL has a sha ("fresh3") that no record holds, so the pager only starts after
		// that file is fetched; awaitNext polls up to 200 times, idling 50 ms each time.
		pager = WebPage.awaitNext();
		ArrayList<String> shown = pager.getStringArrayListExtra("path");
		// A known sha is replaced by its local path, while a URL with no sha passes through
		// unchanged.
		assertEquals(Arrays.asList(red.getPath(), APP + "/uf/icon/b.png"), shown.subList(0, 2));
		assertTrue(new File(shown.get(2)).length() > 0);
		// one still to download before a kept one: each stays in its place
		WebPage.call(home, "kndfunc", "browseImages", "{\"imgs\":[{\"name\":\"a.png\",\"size\":\"300\",\"url\":\"" + APP
				+ "/uf/icon/a.png?id=4&sha=fresh4\"},{\"url\":\"" + APP + "/f?id=2&sha=shared2\"}]}");
		// The file still to download comes first here: the result must keep it at index 0 and the
		// kept picture at index 1, not move the finished ones ahead.
		pager = WebPage.awaitNext();
		assertNotNull(pager);
		shown = pager.getStringArrayListExtra("path");
		assertEquals(blue.getPath(), shown.get(1));
		assertTrue(new File(shown.get(0)).length() > 0);
		// The JSON is cut off after "imgs":, so it cannot be parsed: the page gets the
		// parameter-error toast instead of a pager.
		WebPage.call(home, "kndfunc", "browseImages", "{\"curIndex\":1,\"imgs\":");
		assertEquals(home.getString(R.string.js_parameter_error_txt), ShadowToast.getTextOfLatestToast());

		// openPhoto on an existing file opens the pager with just that path; on a missing file it
		// only shows the not-found toast.
		WebPage.call(home, "capturefunc", "openPhoto", "{\"imgPath\":\"" + red + "\"}");
		assertEquals(Arrays.asList(red.getPath()), WebPage.next().getStringArrayListExtra("path"));
		WebPage.call(home, "capturefunc", "openPhoto", "{\"imgPath\":\"" + dir + "/gone.png\"}");
		assertEquals(home.getString(R.string.txt_file_not_exit), ShadowToast.getTextOfLatestToast());

		// the save screen: the user saves the picture and goes back; the page hears how it went
		WebPage.call(home, "kndfunc", "downloadImg", "{\"imgPath\":\"" + APP + "/uf/icon/a.png\",\"sCallback\":\"saved\"}");
		// downloadImg opens the save screen for a result; the test expects request code 7788, the
		// code the result below is matched against.
		ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(7788, asked.requestCode);
		Activity viewer = Host.start(asked.intent);
		viewer.findViewById(R.id.image_view_save).performClick();
		// The save finishes some time after the click, so this polls for a.png in the default
		// image folder for up to 100 rounds of 50 ms before pressing Back.
		for (int i = 0; i < 100 && !new File(FilePathUtils.getInstance().getDefaultImagePath(), "a.png").exists(); i++) {
			WebPage.idleFor(50);
		}
		viewer.findViewById(R.id.image_view_back).performClick();
		// Robolectric does not pass one activity's result to the other by itself, so the viewer's
		// result code and Intent are handed to the home screen here.
		shadowOf(home).receiveResult(asked.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals("javascript:saved('{\"status\":\"0\"}');", WebPage.heard(home));
		// the save screen closed with no answer (as Back may leave it): the page is not told, and the host goes on
		WebPage.call(home, "kndfunc", "downloadImg", "{\"imgPath\":\"" + APP + "/uf/icon/b.png\",\"sCallback\":\"saved\"}");
		// The save screen is cancelled with null data; the heard URL is still the earlier
		// saved(...) call, which shows that no new callback was loaded.
		asked = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:saved('{\"status\":\"0\"}');", WebPage.heard(home));
	}

	/** A photo from the camera (kept, or uploaded) and from the gallery reaches the page; a cancelled one too. */
	@Test
	public void pageTakesAndPicksPhotos() throws Exception {
		// The camera calls run with external storage reported as mounted.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		WebViewActivity home = WebPage.login();
		// With backType "1", the success JSON is expected to carry both a non-empty image file
		// (imgPath) and non-empty imgData.
		WebPage.call(home, "capturefunc", "goPhoto", "{\"sCallback\":\"photo\",\"backType\":\"1\",\"wDivisor\":\"32\",\"hDivisor\":\"32\"}");
		JSONObject got = WebPage.arg(camera(home, Color.GREEN, "javascript:photo('{"));
		assertTrue(got.getBoolean("status"));
		assertTrue(new File(got.getString("imgPath")).length() > 0);
		assertTrue(got.getString("imgData").length() > 0);

		// With an uploadUrl the photo is sent to the stub server, and the answer carries a fileUrl
		// under /uf/file/ and a fId. The await prefix includes imgName, so the earlier photo('{
		// call cannot match it.
		WebPage.call(home, "capturefunc", "goPhoto", "{\"sCallback\":\"photo\",\"fCallback\":\"photoFail\",\"uploadUrl\":\"" + APP + "/xweb/v1/upload\"}");
		got = WebPage.arg(camera(home, Color.YELLOW, "javascript:photo('{\"imgName"));
		assertTrue(got.getString("fileUrl").startsWith("/uf/file/"));
		assertTrue(got.getString("fId").length() > 0);
		// The no-upload route fails the upload, so the page hears fCallback with statusApi "1"
		// instead of sCallback.
		WebPage.call(home, "capturefunc", "goPhoto", "{\"sCallback\":\"photo\",\"fCallback\":\"photoFail\",\"uploadUrl\":\"" + APP + "/xweb/v1/no-upload\"}");
		assertEquals("javascript:photoFail('{\"statusApi\":\"1\"}')", camera(home, Color.RED, "javascript:photoFail("));

		// the user leaves the camera without a photo
		WebPage.call(home, "capturefunc", "goPhoto", "{\"sCallback\":\"photo\"}");
		// The camera is cancelled with no data: the page is expected to hear sCallback, not
		// fCallback, with statusApi "cancel".
		Activity shooter = Host.start(WebPage.next());
		ShadowActivity.IntentForResult cam = shadowOf(shooter).getNextStartedActivityForResult();
		shadowOf(shooter).receiveResult(cam.intent, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:photo('{\"statusApi\":\"cancel\"}')", WebPage.await(home, "javascript:photo('{\"statusApi"));

		// from the gallery: the app's own chooser hands back the picked picture
		File picked = picture(new File(FilePathUtils.getInstance().getDefaultImagePath(), "picked.png"), Color.CYAN);
		// An empty uploadUrl means the pick goes back to the page as a local path. The app opens
		// its own chooser, limited to one picture.
		WebPage.call(home, "capturefunc", "fromImgLibrary", "{\"sCallback\":\"lib\",\"uploadUrl\":\"\"}");
		Intent chooser = WebPage.next();
		assertEquals(ImageChooserActivity.class.getName(), chooser.getComponent().getClassName());
		assertEquals(1, chooser.getIntExtra("maxCount", 0));
		// The started chooser gets its album-grid answer through a reflective onActivityResult
		// call with request code 1, RESULT_OK and the picked path in "path".
		Activity gallery = Host.start(chooser);
		Intent grid = new Intent().putStringArrayListExtra("path", new ArrayList<String>(Arrays.asList(picked.getPath())));
		// the album grid (its pictures come from the device's media store, which Robolectric lacks) answers with the pick
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(gallery, "onActivityResult",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 1),
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, grid));
		// The path the page gets back is the picked file itself, with status true.
		got = WebPage.arg(WebPage.await(home, "javascript:lib('{"));
		assertEquals(picked.getPath(), got.getString("imgPath"));
		assertTrue(got.getBoolean("status"));
	}

	/** Plays the camera for the photo screen the app opened: writes a picture where it asked, and answers OK. */
	private static String camera(WebViewActivity home, int color, String heard) throws Exception {
		// Checks that the app opened AccessPictureActivity and that this screen asks for
		// ACTION_IMAGE_CAPTURE for a result. It then writes a picture at the "path" extra the app
		// chose, as a real camera would.
		Intent open = WebPage.next();
		assertEquals(AccessPictureActivity.class.getName(), open.getComponent().getClassName());
		Activity shooter = Host.start(open);
		ShadowActivity.IntentForResult cam = shadowOf(shooter).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		picture(new File(open.getStringExtra("path")), color);
		// Clears the last heard URL first; otherwise a callback left by an earlier call with the
		// same prefix would satisfy await before this photo is answered.
		WebPage.webView(home).loadUrl("about:blank");
		// The result comes with null data, so the screen can only find the photo at the path it
		// passed in.
		shadowOf(shooter).receiveResult(cam.intent, Activity.RESULT_OK, null);
		return WebPage.await(home, heard);
	}

	/** The picture viewer shows a taken photo. */
	@Test
	public void pictureViewerShowsPhotos() throws Exception {
		// A login happens first, then PictureActivity is started directly with the "filepath"
		// extra pointing at a freshly written picture.
		WebPage.login();
		File photo = picture(new File(FilePathUtils.getInstance().getDefaultImagePath(), "sign.png"), Color.MAGENTA);
		Activity viewer = Host.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PictureActivity.class)
				.putExtra("filepath", photo.getPath()));
		// A non-null drawable shows the file was decoded into the ImageView; the title shows the
		// picture string.
		assertNotNull(((ImageView) viewer.findViewById(R.id.imageView)).getDrawable());
		assertTrue(Host.texts(viewer).contains(viewer.getString(R.string.picture)));
	}
}
