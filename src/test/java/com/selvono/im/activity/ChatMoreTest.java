/*
 * Robolectric tests that drive the chat screens end to end against a stub server. Each test logs
 * the app user in and logs a second account straight into the IM server with imLogin. It then
 * works the UI and checks, through received, what that second account gets: voice clips, faces and
 * mentions, a split long text, and pictures and files. A last test checks the picture a web page
 * gets back from the album chooser. The stub server starts once for the class and is reset before
 * each test, and ChatTest.freshProcess runs after each one. The helpers search the view tree by
 * text or class, write the microphone's output file, and send touch events in real time, because
 * the recording timer runs on its own thread.
 */
package com.selvono.im.activity;

import static com.selvono.im.activity.ChatTest.imLogin;
import static com.selvono.im.activity.ChatTest.login;
import static com.selvono.im.activity.ChatTest.openChat;
import static com.selvono.im.activity.ChatTest.received;
import static com.selvono.im.activity.ChatTest.send;
import static com.selvono.im.activity.ChatTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.im.ImSession;
import com.selvono.im.entity.ChatFileItem;
import com.selvono.im.util.Expressions;
import com.selvono.im.util.MediaRecordUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import stubserver.StubServer;

/** More chat jobs between zhangsan (on the app) and wangwu (the server's own IM API); helpers from ChatTest. */
@RunWith(RobolectricTestRunner.class)
public class ChatMoreTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void fresh() {
		StubServer.reset();
	}

	@After
	public void endProcess() throws Exception {
		ChatTest.freshProcess();
	}

	@Test
	public void holdToTalkSendsVoiceAndSlidingUpCancels() throws Exception {
		// Storage is marked mounted before login, so the voice input finds it mounted when the
		// chat opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity im = login();
		String wangwu = imLogin("wangwu");
		// The incoming message gives the conversation list a row, so openChat can find the chat by
		// the sender's shown name.
		send(wangwu, "1001", "语音说吧");
		waitFor(im, "语音说吧");
		Activity chat = openChat(im, "王五");
		chat.findViewById(R.id.base_chat_ic_mic).performClick(); // to voice input: the probe recording starts
		// The probe recording needs a file at the recorder's output path, so speak writes one
		// there.
		speak();
		View talk = chat.findViewById(R.id.base_chat_input_amr);
		// The finger goes down 10 pixels above the screen's bottom edge, and a later move to y 10,
		// near the top, counts as sliding up.
		int bottom = chat.getResources().getDisplayMetrics().heightPixels - 10;
		// slid up: cancelled, the recording's file is dropped
		touch(talk, MotionEvent.ACTION_DOWN, bottom);
		File cancelled = speak();
		hold(1500);
		touch(talk, MotionEvent.ACTION_MOVE, 10);
		// While the finger is above the button, its label switches to the cancel text, before the
		// finger is lifted.
		assertEquals(chat.getString(R.string.voice_recor_cancel), ((android.widget.Button) talk).getText().toString());
		touch(talk, MotionEvent.ACTION_UP, 10);
		// Lifting the finger after the cancel deletes the file that speak wrote for this
		// recording.
		assertFalse(cancelled.exists());
		// held two seconds and released on the button: sent
		touch(talk, MotionEvent.ACTION_DOWN, bottom);
		File kept = speak();
		// A real 2300 ms hold lets the recording's own timer pass at least one whole second even
		// on a slow run.
		hold(2300);
		touch(talk, MotionEvent.ACTION_UP, bottom);
		JSONObject voice = received(wangwu, "IM_audio", 1).get(0);
		assertTrue(voice.toString(), voice.getInt("time") >= 1); // whole seconds counted by the recording's timer
		// The uploaded size must equal the bytes speak wrote, 6 + 32 × 20 = 646.
		assertEquals(kept.length(), fileInfo(voice).getLong("size"));
	}

	@Test
	public void facesAndAMentionGoAsTextAndShowAsImages() throws Exception {
		Activity im = login();
		String wangwu = imLogin("wangwu");
		waitFor(im, "销售部群");
		Activity chat = openChat(im, "销售部群");
		EditText input = chat.findViewById(R.id.base_chat_et_msg);
		input.setText("收到");
		// Putting the cursor after the two characters makes each face go in at the end of the
		// text.
		input.setSelection(2);
		chat.findViewById(R.id.base_chat_add_face).performClick(); // the face panel
		Host.idle(100);
		GridView faces = null;
		ViewGroup pager = chat.findViewById(R.id.base_chat_face_viewpager);
		// Each child of the pager is one grid page; the face page is the one whose first cell
		// holds the first expression image. If several match, the last one wins.
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView g = (GridView) pager.getChildAt(i);
			if (Integer.valueOf(Expressions.expressionImgs[0]).equals(((Map<?, ?>) g.getAdapter().getItem(0)).get("image"))) {
				faces = g;
			}
		}
		// Face 0 goes in as its text code, so the plain string gains "k_n_d_f000".
		faces.performItemClick(null, 0, 0);
		assertEquals("收到k_n_d_f000", input.getText().toString());
		faces.performItemClick(null, 27, 27); // the page's last cell: backspace, the whole face
		assertEquals("收到", input.getText().toString());
		faces.performItemClick(null, 5, 5);
		// Face 5 adds "k_n_d_f005", and the field shows it as one ImageSpan instead of letters.
		assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
		// "@" in a group: choose whom
		input.getText().append("@");
		ShadowActivity.IntentForResult toMembers = shadowOf(chat).getNextStartedActivityForResult();
		Activity members = Host.start(toMembers.intent);
		waitFor(members, "王五");
		Host.tapRow((ListView) members.findViewById(R.id.choose_members_lv_user), "王五");
		members.findViewById(R.id.actionbar_right_btn).performClick();
		// The chooser's result is handed back by hand, and the field gains "@王五 " with a trailing
		// space.
		shadowOf(chat).receiveResult(toMembers.intent, Activity.RESULT_OK, shadowOf(members).getResultIntent());
		assertEquals("收到k_n_d_f005@王五 ", input.getText().toString());
		Thread.sleep(900); // past the double-click guard
		chat.findViewById(R.id.base_chat_btn_send).performClick();
		JSONObject got = received(wangwu, "IM_txt", 1).get(0);
		assertEquals("g1", got.getString("rids"));
		// The server escapes the content, so it is unescaped before being compared with the typed
		// text.
		assertEquals("收到k_n_d_f005@王五 ", ChatTest.unescape(got.getString("content")));
		// the chat shows the face as an image
		ListView list = chat.findViewById(R.id.single_chat_listview);
		TextView shown = null;
		// Polls for up to 100 × 100 ms = 10 s until the sent row shows in the list.
		for (int k = 0; k < 100 && shown == null; k++) {
			Host.idle(100);
			shown = withText(list, "@王五");
		}
		Spanned text = (Spanned) shown.getText();
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
	}

	@Test
	public void aLongTextIsCutBeforeAFaceThatWouldCrossTheLimit() throws Exception {
		Activity im = login();
		String wangwu = imLogin("wangwu");
		send(wangwu, "1001", "写长一点");
		waitFor(im, "写长一点");
		Activity chat = openChat(im, "王五");
		StringBuilder head = new StringBuilder();
		// 495 characters plus the 10-character face code would cross the length limit, so the
		// sender must cut before the code, not inside it.
		for (int i = 0; i < 495; i++) {
			head.append('好');
		}
		((EditText) chat.findViewById(R.id.base_chat_et_msg)).setText(head + "k_n_d_f012完");
		Thread.sleep(900); // past the double-click guard
		chat.findViewById(R.id.base_chat_btn_send).performClick();
		// Two messages must arrive. They are compared as a set because the test does not check
		// their order.
		java.util.List<JSONObject> got = received(wangwu, "IM_txt", 2);
		java.util.Set<String> pieces = new java.util.HashSet<String>();
		for (JSONObject g : got) {
			pieces.add(ChatTest.unescape(g.getString("content")));
		}
		assertEquals(new java.util.HashSet<String>(Arrays.asList(head.toString(), "k_n_d_f012完")), pieces);
	}

	/** A received message's fileInfo (an object or its text). */
	static JSONObject fileInfo(JSONObject got) throws Exception {
		// optJSONObject yields null when fileInfo arrives as JSON text, and that text is then
		// parsed.
		return got.optJSONObject("fileInfo") != null ? got.getJSONObject("fileInfo") : new JSONObject(got.getString("fileInfo"));
	}

	/** The text view under v whose text contains the given one. */
	static TextView withText(View v, String text) {
		// Depth-first search: a matching parent wins over its children, and earlier children win
		// over later ones.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView f = withText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	@Test
	public void theChatsImagesCanBeSelectedDeletedAndForwardedAndItsFilesOpenedAndDeleted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file that the file chooser hands back later in the test.
		File doc = new File(Environment.getExternalStorageDirectory(), "Documents/报价单.txt");
		doc.getParentFile().mkdirs();
		Files.write(doc.toPath(), "单价100元".getBytes("UTF-8"));
		Activity im = login();
		String wangwu = imLogin("wangwu");
		send(wangwu, "1001", "照片和报价单发我");
		waitFor(im, "照片和报价单发我");
		Activity chat = openChat(im, "王五");
		GridView more = chat.findViewById(R.id.base_chat_more_item_grid);
		// Each pass opens the more panel, taps its first cell (the camera) and writes a 40×30 PNG
		// to the EXTRA_OUTPUT path before answering OK with no data.
		for (int i = 0; i < 2; i++) { // two pictures from the camera
			// Waits past the double-click guard between opens of the more panel.
			Thread.sleep(900);
			chat.findViewById(R.id.base_chat_ic_more).performClick();
			more.performItemClick(more.getChildAt(0), 0, 0);
			ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
			Thread.sleep(1100); // the store writes the row while the upload's answer waits for the main thread
			received(wangwu, "IM_img", 1);
		}
		Thread.sleep(900);
		chat.findViewById(R.id.base_chat_ic_more).performClick();
		more.performItemClick(more.getChildAt(2), 2, 2); // 文件: the chooser answers with the file
		ShadowActivity.IntentForResult chooser = shadowOf(chat).getNextStartedActivityForResult();
		shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		Thread.sleep(1100); // as above
		received(wangwu, "IM_file", 1);
		// The queue of started activities is emptied, so later getNextStartedActivity calls see
		// only the starts that follow.
		while (shadowOf(chat.getApplication()).getNextStartedActivity() != null) {
			// the camera and the chooser, answered above
		}
		// The action bar's right button opens the chat info screen, whose tv_picture row opens
		// ChatFileActivity.
		chat.findViewById(R.id.actionbar_right_btn).performClick();
		Activity info = Host.follow(chat, 500);
		info.findViewById(R.id.tv_picture).performClick();
		Activity files = Host.follow(info, 500);
		assertTrue(files instanceof ChatFileActivity);
		Host.idle(300);
		// The picture grid sits inside chat_img_listview, so it is found by class.
		GridView pictures = (GridView) withClass(files.findViewById(R.id.chat_img_listview), GridView.class);
		// Two pictures, one from each camera pass.
		assertEquals(2, pictures.getAdapter().getCount());
		View select = files.findViewById(R.id.actionbar_right_btn);
		select.performClick(); // 选择
		Thread.sleep(900); // past the double-click guard
		pictures.performItemClick(pictures.getChildAt(0), 0, 0);
		File first = ((ChatFileItem) pictures.getAdapter().getItem(0)).getFile();
		Thread.sleep(900);
		// The delete waits for the confirm dialog, and its positive button removes the ticked
		// picture from disk.
		files.findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(200);
		assertFalse(first.exists());
		pictures = (GridView) withClass(files.findViewById(R.id.chat_img_listview), GridView.class);
		assertEquals(1, pictures.getAdapter().getCount());
		// forward the other one: 好友
		select.performClick();
		Thread.sleep(900);
		pictures.performItemClick(pictures.getChildAt(0), 0, 0);
		File second = ((ChatFileItem) pictures.getAdapter().getItem(0)).getFile();
		Thread.sleep(900);
		files.findViewById(R.id.btn_relay).performClick();
		Host.idle(100);
		android.app.Dialog choose = ShadowDialog.getLatestDialog();
		// This dialog item leads to the contacts book, as the next asserts show.
		choose.findViewById(R.id.pop_choose_carme_txt).performClick();
		Intent toFriends = shadowOf(files).getNextStartedActivity();
		assertEquals(AddressBookActivity.class.getName(), toFriends.getComponent().getClassName());
		// The paths extra carries only the ticked picture's path.
		assertEquals(Arrays.asList(second.getAbsolutePath()), toFriends.getStringArrayListExtra("paths"));
		Activity book = Host.start(toFriends); // 王五's row opens the chat with him, which sends the picture
		ListView people = book.findViewById(R.id.lv_user);
		// Waits until the contacts list has loaded more than five rows before tapping by name.
		ImSession.await(book, () -> people.getAdapter().getCount() > 5);
		Host.tapRow(people, "王五");
		Host.start(shadowOf(book).getNextStartedActivity());
		// The picture sent from the opened chat has the remaining file's size.
		assertEquals(second.length(), fileInfo(received(wangwu, "IM_img", 1).get(0)).getLong("size"));
		// the files tab: 转发 → 聊天组, the group's row opens its chat, which sends the file
		Activity toGroup = Host.start(new Intent(chat, ChatFileActivity.class).putExtra("type", "file").putExtra("targetId", "1003"));
		toGroup.findViewById(R.id.actionbar_right_btn).performClick();
		Thread.sleep(900);
		Host.tapRow(toGroup.findViewById(R.id.chat_file_listview), "报价单.txt");
		toGroup.findViewById(R.id.btn_relay).performClick();
		Host.idle(100);
		// This dialog item leads to the group list.
		ShadowDialog.getLatestDialog().findViewById(R.id.pop_choose_library_txt).performClick();
		Activity groups = Host.start(shadowOf(toGroup).getNextStartedActivity());
		ListView rows = groups.findViewById(R.id.im_discussion_group_listview);
		ImSession.await(groups, () -> Host.textsOf(rows).contains("销售部群"));
		Host.tapRow(rows, "销售部群");
		Host.start(shadowOf(groups).getNextStartedActivity());
		JSONObject toG1 = received(wangwu, "IM_file", 1).get(0);
		// The forwarded file goes to the group g1.
		assertEquals("g1", toG1.getString("rids"));
		assertEquals(doc.length(), fileInfo(toG1).getLong("size"));
		// the files tab lists the file; a tap opens it
		Activity again = Host.start(new Intent(chat, ChatFileActivity.class).putExtra("type", "file").putExtra("targetId", "1003"));
		Host.idle(300);
		ListView list = again.findViewById(R.id.chat_file_listview);
		Host.tapRow(list, "报价单.txt");
		// Out of select mode, a tap on a file row opens it with ACTION_VIEW on its path.
		Intent open = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(doc.getName(), new File(open.getData().getPath()).getName());
		// in select mode a tap ticks the file, and 删除 removes it from the disk and the list
		again.findViewById(R.id.actionbar_right_btn).performClick();
		Thread.sleep(900);
		Host.tapRow(list, "报价单.txt");
		// In select mode the tap only ticks the row and starts no activity.
		assertNull(shadowOf(again).getNextStartedActivity());
		again.findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(200);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aPageGetsThePicturePickedFromTheAlbum() throws Exception {
		File shot = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/合同.png");
		shot.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(shot)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// the device's media store: one picture in the album "Camera"
		MatrixCursor media = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME });
		// One row: id, path on disk, bucket id and bucket name "Camera".
		media.addRow(new Object[] { "7", shot.getPath(), "11", "Camera" });
		// ChatTest.MediaStand is registered as the MediaStore provider, so the chooser's queries
		// read this cursor.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ChatTest.MediaStand(media));
		Activity web = Host.login("zhangsan", "123456");
		WebView page = (WebView) withClass(web.getWindow().getDecorView(), WebView.class);
		// Gets the page's capturefunc script interface and calls fromImgLibrary by reflection, as
		// the page's script would, with the success and failure callback names.
		Object capture = shadowOf(page).getJavascriptInterface("capturefunc");
		capture.getClass().getMethod("fromImgLibrary", String.class).invoke(capture,
				new JSONObject().put("sCallback", "gotImage").put("fCallback", "failed").put("backType", "0").put("uploadUrl", "").toString());
		Activity albums = Host.follow(web, 500);
		assertTrue(albums instanceof ImageChooserActivity);
		ListView buckets = albums.findViewById(R.id.buckt_list);
		// Polls for up to 5 s until the album list has rows.
		for (int i = 0; i < 50 && buckets.getAdapter().getCount() == 0; i++) {
			Host.idle(100);
		}
		Host.tapRow(buckets, "Camera");
		ShadowActivity.IntentForResult toGrid = shadowOf(albums).getNextStartedActivityForResult();
		Activity grid = Host.start(toGrid.intent);
		GridView pictures = grid.findViewById(R.id.gridview);
		Host.idle(100);
		pictures.performItemClick(pictures.getChildAt(0), 0, 0); // one picture: the tap chooses it
		// The grid's result goes back to the album screen by hand, which then finishes.
		shadowOf(albums).receiveResult(toGrid.intent, Activity.RESULT_OK, shadowOf(grid).getResultIntent());
		assertTrue(albums.isFinishing());
		String url = "";
		// The result reaches the page as a loaded javascript: URL, polled here for up to about 12
		// s.
		for (int i = 0; i < 100 && !url.startsWith("javascript:gotImage("); i++) {
			Host.idle(100);
			Thread.sleep(20);
			url = String.valueOf(shadowOf(page).getLastLoadedUrl());
		}
		// The substring strips the "javascript:gotImage('" prefix and the closing "')", which
		// leaves the JSON argument.
		JSONObject got = new JSONObject(url.substring("javascript:gotImage('".length(), url.length() - 2));
		assertEquals(shot.getPath(), got.getString("imgPath"));
		assertEquals("合同.png", got.getString("imgName"));
		assertEquals(shot.length(), got.getLong("size"));
	}

	/** The first view under v of the given class. */
	static View withClass(View v, Class<?> type) {
		// isInstance lets subclasses match too; the search is depth-first, like withText.
		if (type.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = withClass(((ViewGroup) v).getChildAt(i), type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The phone's microphone: writes a short AMR recording where the running recorder was told to write. */
	static File speak() throws Exception {
		// Reflection reads the private recorder of the MediaRecordUtil singleton, whose
		// Robolectric shadow reports the output path it was given.
		Field f = MediaRecordUtil.class.getDeclaredField("mRecorder");
		f.setAccessible(true);
		File out = new File(shadowOf((MediaRecorder) f.get(MediaRecordUtil.getIntance())).getOutputPath());
		// A 6-byte "#!AMR\n" header followed by 20 frames of 32 bytes, 646 bytes in all.
		byte[] amr = new byte[6 + 32 * 20];
		System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
		for (int i = 6; i < amr.length; i += 32) {
			amr[i] = 0x3c; // 12.2 kbit/s frame header
		}
		// Whatever is already at the recorder's path is overwritten.
		Files.write(out.toPath(), amr);
		return out;
	}

	static void touch(View v, int action, int rawY) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same, x is fixed at 50, and rawY is used as y. The
		// event is dispatched straight to the view, so no parent offset changes it.
		MotionEvent e = MotionEvent.obtain(t, t, action, 50, rawY, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		// Lets work the touch posted to the main looper run before the next step.
		Host.idle(50);
	}

	/** Keeps the finger down for the given real time (the recording's timer runs on its own thread). */
	static void hold(long ms) throws Exception {
		// Runs main-looper tasks every 100 ms and sleeps 50 ms between them, so the real wall time
		// ms passes.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			Host.idle(100);
			Thread.sleep(50);
		}
	}
}
