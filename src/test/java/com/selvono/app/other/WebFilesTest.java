/*
 * Robolectric tests for file handling reached from the page: uploads to the app host, downloads
 * opened in the matching viewer, the app update, and the local and online PDF viewers. Files are
 * written under FilePathUtils' default path. Requests are JSON strings built from APP, and answers
 * come back either as page callbacks (await, heard, arg) or as started intents (next, awaitNext).
 * The long test depends on its own order: the fileUrl from the first upload is downloaded and
 * reopened later, and notes.txt is reused throughout.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.TextView;

import com.artifex.mupdfdemo.PDFInstance;
import com.artifex.mupdfdemo.YNDLineMuPDFActivity;
import com.artifex.mupdfdemo.YNDMuPDFActivity;
import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.access.activity.AccessLookTXTActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubserver.StubServer;

/** A page uploads, downloads and opens files, updates the app, and PDFs open in their viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebFilesTest {
	/**
	 * Base URL for every request here; an upload to any other host is expected to fail.
	 */
	private static final String APP = "https://www.app-host.example";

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

	@Test
	public void pageUploadsDownloadsAndOpensFiles() throws Exception {
		WebViewActivity home = WebPage.login();
		File notes = new File(FilePathUtils.getInstance().getDefaultFilePath(), "notes.txt");
		Files.write(notes.toPath(), "拜访记录".getBytes("UTF-8"));
		// The upload request serves as a template, and later variants swap the URL or path with
		// replace.
		String upload = "{\"url\":\"" + APP + "/xweb/v1/upload\",\"filePath\":\"" + notes + "\",\"sCallback\":\"up\",\"fCallback\":\"upFail\"}";
		WebPage.call(home, "kndfunc", "goUpload", upload);
		JSONObject stored = WebPage.arg(WebPage.await(home, "javascript:up("));
		String fileUrl = stored.getString("fileUrl");
		assertTrue(fileUrl, fileUrl.endsWith("/notes.txt"));
		// the same file again is answered from what the app kept (a new upload gets a new id)
		WebPage.webView(home).loadUrl("about:blank");
		WebPage.call(home, "kndfunc", "goUpload", upload);
		assertEquals(stored.toString(), WebPage.arg(WebPage.await(home, "javascript:up(")).toString());
		// A missing file gets the txt_file_not_exit toast instead of a callback.
		WebPage.call(home, "kndfunc", "goUpload", upload.replace("notes.txt", "gone.txt"));
		assertEquals(home.getString(R.string.txt_file_not_exit), ShadowToast.getTextOfLatestToast());
		// A zero modified time and new content mean the file no longer matches the kept result, so
		// a real upload is attempted; the bad URL makes it fail with a string argument to upFail.
		notes.setLastModified(0);
		Files.write(notes.toPath(), "拜访记录2".getBytes("UTF-8"));
		WebPage.call(home, "kndfunc", "goUpload", upload.replace("/xweb/v1/upload", "/xweb/v1/no-such-upload"));
		String failed = WebPage.await(home, "javascript:upFail(");
		assertTrue(failed, failed.startsWith("javascript:upFail(\""));
		// a file goes up to the app's own server only
		WebPage.webView(home).loadUrl("about:blank");
		WebPage.call(home, "kndfunc", "goUpload", upload.replace(APP, "https://www.backend.example"));
		assertEquals("javascript:upFail(\"" + home.getString(R.string.upload_failure) + "\");", WebPage.await(home, "javascript:upFail("));
		// a 0.77 MB picture is made smaller before it goes up
		File big = new File(FilePathUtils.getInstance().getDefaultFilePath(), "big.png");
		Bitmap noise = Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888);
		int[] pixels = new java.util.Random(7).ints(640 * 300).toArray();
		noise.setPixels(pixels, 0, 640, 0, 0, 640, 300);
		try (FileOutputStream out = new FileOutputStream(big)) {
			noise.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		long before = big.length();
		assertTrue("" + before, before > 512 * 1024 && before < 1024 * 1024);
		WebPage.call(home, "kndfunc", "goUpload", upload.replace(notes.toString(), big.toString()));
		JSONObject bigUp = WebPage.arg(WebPage.await(home, "javascript:up("));
		assertTrue(bigUp.getLong("size") < before / 2);
		assertTrue(bigUp.getString("fileUrl"), bigUp.getString("fileUrl").endsWith("/big.png"));
		assertEquals(before, big.length()); // the user's own picture stays as it was

		// download it under another name and open it: the text viewer shows it
		WebPage.call(home, "kndfunc", "goDownload", "{\"endBack\":\"2\",\"file\":{\"url\":\"" + APP + fileUrl + "\",\"name\":\"copy.txt\"},\"sCallback\":\"down\",\"fCallback\":\"downFail\"}");
		Intent viewer = WebPage.awaitNext();
		assertEquals(AccessLookTXTActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("javascript:down({\"status\":true});", WebPage.heard(home));
		assertTrue(Host.texts(Host.start(viewer)).contains("拜访记录"));
		// the same file by its sha (the IM file mechanism), opened when it arrives
		StringBuilder sha = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest("拜访记录".getBytes("UTF-8"))) {
			sha.append(String.format("%02x", b));
		}
		WebPage.call(home, "kndfunc", "goDownload", "{\"endBack\":\"2\",\"file\":{\"url\":\"" + APP + "/mchl/file?id=7&sha=" + sha
				+ "\",\"sha\":\"" + sha + "\",\"name\":\"visit.txt\"},\"sCallback\":\"down\",\"fCallback\":\"downFail\"}");
		viewer = WebPage.awaitNext();
		assertTrue(viewer.getStringExtra("path"), viewer.getStringExtra("path").endsWith("/visit.txt"));
		assertTrue(Host.texts(Host.start(viewer)).contains("拜访记录"));
		// a picture downloaded for its thumbnail
		WebPage.send(home, "kndfunc", "goDownload", "{\"endBack\":\"1\",\"file\":{\"url\":\"" + APP + "/uf/icon/crm.png\",\"name\":\"crm.png\"},\"sCallback\":\"thumb\",\"fCallback\":\"downFail\"}");
		String thumb = WebPage.await(home, "javascript:thumb({\"imgData");
		byte[] png = Base64.decode(WebPage.arg(thumb).getString("imgData"), Base64.DEFAULT);
		assertTrue(png.length > 0);
		// a picture saved without extension, typed IMAGE: the picture viewer
		WebPage.call(home, "kndfunc", "goDownload", "{\"endBack\":\"2\",\"type\":\"IMAGE\",\"file\":{\"url\":\"" + APP
				+ "/uf/icon/b.png\",\"name\":\"logo\"},\"sCallback\":\"down\",\"fCallback\":\"downFail\"}");
		viewer = WebPage.awaitNext();
		assertEquals(ImageViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
		assertTrue(viewer.getStringArrayListExtra("path").get(0).endsWith("/logo"));
		// With endBack "0" and a file the server lacks, downFail receives the requested URL.
		WebPage.call(home, "kndfunc", "goDownload", "{\"endBack\":\"0\",\"file\":{\"url\":\"" + APP + "/uf/file/none/x.doc\"},\"sCallback\":\"down\",\"fCallback\":\"downFail\"}");
		assertEquals("javascript:downFail(\"" + APP + "/uf/file/none/x.doc\");", WebPage.await(home, "javascript:downFail("));

		// the page opens the downloaded file again by its id, and a local file by path and type
		WebPage.call(home, "accessoryfunc", "openFile", "{\"fileID\":\"" + APP + fileUrl + "\",\"type\":\"TEXT\"}");
		assertEquals(AccessLookTXTActivity.class.getName(), WebPage.next().getComponent().getClassName());
		WebPage.call(home, "accessoryfunc", "openFile", "{\"filePath\":\"" + notes + "\"}");
		assertEquals(notes.getAbsolutePath(), WebPage.next().getStringExtra("path"));
		// A path that does not exist brings the toast and starts nothing.
		WebPage.call(home, "accessoryfunc", "openFile", "{\"filePath\":\"/nowhere/a.txt\"}");
		assertEquals(home.getString(R.string.txt_file_not_exit), ShadowToast.getTextOfLatestToast());
		assertNull(WebPage.next());

		// the app update: downloaded, then handed to the installer
		WebPage.call(home, "kndfunc", "otaApp", "{\"url\":\"" + APP + "/uf/app/office-1.0.apk\",\"appname\":\"office\",\"version\":\"1.1\"}");
		Intent install = WebPage.awaitNext();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	/** A local and an online PDF open in the PDF viewer; a missing one only tells the user. */
	@Test
	public void pdfsOpenInTheirViewer() throws Exception {
		WebViewActivity home = WebPage.login();
		File pdf = new File(FilePathUtils.getInstance().getDefaultFilePath(), "合同.pdf");
		try (FileOutputStream out = new FileOutputStream(pdf)) {
			// A minimal PDF header and end marker are enough for the viewer to open and show the
			// file name.
			out.write("%PDF-1.4\n%%EOF\n".getBytes("ISO-8859-1"));
		}
		// The type number passed in comes back as the intent's "type" extra.
		PDFInstance.openLocationPdf(home, pdf.getAbsolutePath(), 3);
		Intent local = WebPage.next();
		assertEquals(YNDMuPDFActivity.class.getName(), local.getComponent().getClassName());
		assertEquals(3, local.getIntExtra("type", 0));
		assertEquals("合同.pdf", ((TextView) Host.start(local).findViewById(R.id.mupdf_name)).getText().toString());

		// The online viewer receives the URL in the webview_url extra.
		PDFInstance.oPenLinePdf(home, APP + "/uf/file/x/manual.pdf");
		Intent online = WebPage.next();
		assertEquals(YNDLineMuPDFActivity.class.getName(), online.getComponent().getClassName());
		assertEquals(APP + "/uf/file/x/manual.pdf", online.getStringExtra("webview_url"));
		Host.start(online);

		// For a missing local file only the toast appears, and no viewer is started.
		PDFInstance.openLocationPdf(home, pdf.getAbsolutePath() + ".gone", 3);
		assertEquals(home.getString(R.string.txt_file_not_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(WebPage.next() != null);
	}
}
