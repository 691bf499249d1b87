/*
 * End-to-end Robolectric tests of the chat screens against a stub HTTP and push server. The
 * signed-in user 1001 logs in through the app's own login, and the peer is played by posting to
 * the server's IM API with a session cookie. Each test then polls either the screen's texts or the
 * peer's pulled messages until the expected result shows, with a bounded wait. The class hooks
 * start the stub once, reset it before every test, and after every test clear the app's static
 * state. The helpers hold no instance state: login must come before openChat, type, longPress or
 * waitFor, and imLogin before send, api or received.
 */
package com.selvono.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.im.ImSession;
import com.selvono.app.other.WebViewActivity;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.msgsync.MsgSyncCenter;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import com.selvono.utils.LogUtil;
import com.selvono.im.network.utils.FilePathUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvono.im.other.IMMainFragmentActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import stubserver.StubServer;

/** Chatting between zhangsan (signed in on the app) and wangwu (played over the server's own IM API). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	@BeforeClass
	public static void server() {
		// Started once for the whole class; every test below reaches it over HTTP and through the
		// app's push connection.
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void fresh() {
		// Runs before every test, so each test begins from the stub's reset state rather than the
		// messages, clock or read marks left by the previous test.
		StubServer.reset();
	}

	@After
	public void endProcess() throws Exception {
		// JUnit runs this after failing tests too, so a failed test still leaves no singletons,
		// pools or databases behind for the next one.
		freshProcess();
	}

	/**
	 * Robolectric keeps static fields from one test to the next in the same JVM, while each test
	 * gets a new application and data folder: drops the app's process-wide singletons (and the
	 * push connection) after a test, so that the next one starts as a new process does.
	 */
	static void freshProcess() throws Exception {
		Host.freshProcess();
		// The fields are private, so they are reached by reflection; a renamed class or field
		// makes this throw and fails the teardown.
		Class<?> sync = Class.forName("com.selvono.msgsync.MsgSyncCenter");
		Field instance = sync.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// The instance is read before the singleton list below nulls the same field, so the old
		// object can still be disconnected; when no instance was created during the test it is
		// null and the pools are skipped.
		Object old = instance.get(null);
		if (old != null) {
			Method disconnect = sync.getDeclaredMethod("disconnectPush");
			disconnect.setAccessible(true);
			disconnect.invoke(old);
			for (String pool : new String[] { "pullPool", "requestPool", "retryPool" }) { // pulls still queued would take the next test's messages
				Field f = sync.getDeclaredField(pool);
				f.setAccessible(true);
				ExecutorService e = (ExecutorService) f.get(old);
				// shutdownNow drops queued tasks and interrupts running ones; the wait is at most
				// five seconds per pool, fifteen in all, and a timeout is not checked.
				e.shutdownNow();
				e.awaitTermination(5, TimeUnit.SECONDS);
			}
		}
		// Each pair is a class name and one of its static fields, set to null so the next access
		// builds a new object against the next test's application and data folder.
		String[][] singletons = {
				{ "com.selvono.msgsync.MsgSyncCenter", "mInstance" },
				{ "com.selvono.im.manager.MessageManager", "messageManager" },
				{ "com.selvono.im.manager.NoticeManager", "noticeManager" },
				{ "com.selvono.im.manager.UserManager", "userManager" },
				{ "com.selvono.im.manager.GroupManager", "groupManager" },
				{ "com.selvono.im.manager.ContactManager", "contactManager" },
				{ "com.selvono.im.manager.IMFileManager", "mInstance" },
				{ "com.selvono.im.manager.IMMsgCenter", "mainContext" },
				{ "com.selvono.im.db.DBManager", "mInstance" },
				{ "com.selvono.im.db.ImSQLiteOpenHelper", "mInstance" },
				{ "com.selvono.data.PreferenceUtils", "instance" },
				{ "com.selvono.im.activity.ChatActivity", "listNextPage" } };
		for (String[] s : singletons) {
			Field f = Class.forName(s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		com.selvono.im.manager.NoticeManager.clear();
		// This map is emptied in place rather than nulled, so the same map object stays referenced
		// and only its entries from the last test go.
		Field groups = Class.forName("com.selvono.im.manager.GroupManager").getDeclaredField("mapCache");
		groups.setAccessible(true);
		((Map<?, ?>) groups.get(null)).clear();
		Field max = Class.forName("com.selvono.im.manager.MessageManager").getDeclaredField("maxServerId");
		max.setAccessible(true);
		// Set back to -1 so a server message id seen in the previous test does not carry over into
		// the next one.
		max.set(null, -1L);
		// Every database of the current application is deleted by name, so stored messages and
		// sessions start empty.
		for (String db : RuntimeEnvironment.getApplication().databaseList()) {
			RuntimeEnvironment.getApplication().deleteDatabase(db);
		}
	}

	@Test
	public void messagesPushedInOneSecondShowInListAndChat() throws Exception {
		Activity im = login();
		String wangwu = imLogin("wangwu");
		// two messages in the same second (the server's send time has seconds only)
		while (System.currentTimeMillis() % 1000 > 400) {
			Thread.sleep(20);
		}
		send(wangwu, "1001", "你好，张三");
		send(wangwu, "1001", "下午三点开会");
		waitFor(im, "下午三点开会");
		// The home list must show the peer's display name as well as the later of the two
		// messages.
		assertTrue(Host.texts(im).contains("王五"));
		Activity chat = openChat(im, "王五");
		assertTrue(chat instanceof ChatActivity);
		// Both texts must appear in the chat, so neither was dropped or merged for sharing a send
		// time.
		waitFor(chat, "你好，张三");
		waitFor(chat, "下午三点开会");
	}

	@Test
	public void sentTextsReachThePeerAndEmptyOneIsRefused() throws Exception {
		Activity im = login();
		String wangwu = imLogin("wangwu");
		send(wangwu, "1001", "在吗");
		waitFor(im, "在吗");
		Activity chat = openChat(im, "王五");
		EditText input = chat.findViewById(R.id.base_chat_et_msg);
		chat.findViewById(R.id.base_chat_btn_send).performClick();
		// Send with an empty input must only raise the toast from the app's string resource.
		assertEquals(chat.getString(R.string.txt_not_send_empty_msg), ShadowToast.getTextOfLatestToast());
		Thread.sleep(900); // past the double-click guard
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			// Sixty pieces of ten characters give a 600-character text, which the assertion below
			// expects to arrive split into 500 and 100.
			longText.append("第").append(i % 10).append("条客户跟进记录"); // 10 chars each
		}
		for (String text : new String[] { "在，马上到", longText.toString() }) {
			input.setText(text);
			chat.findViewById(R.id.base_chat_btn_send).performClick();
			Host.idle(600);
			Thread.sleep(900); // past the double-click guard
		}
		List<String> got = new ArrayList<>();
		// Polls the peer's queue up to 100 times, each round idling 100 ms and sleeping 50 ms, and
		// stops once three texts from 1001 have been gathered; their order of arrival is what gets
		// compared.
		for (int i = 0; i < 100 && got.size() < 3; i++) {
			JSONArray list = api(wangwu, "/mchl/getMsg", new JSONObject()).getJSONArray("list");
			for (int k = 0; k < list.length(); k++) {
				JSONObject c = list.getJSONObject(k).getJSONObject("msgContent");
				if (!"1001".equals(list.getJSONObject(k).getString("sender")) || !"IM_txt".equals(c.getString("type"))) {
					continue; // the seeded group messages, read receipts
				}
				got.add(unescape(c.getString("content")));
				assertEquals("chat", c.getString("mk"));
			}
			Host.idle(100);
			Thread.sleep(50);
		}
		// Worked through: a 600-character text is split into characters 0 to 499 and 500 to 599,
		// sent after the short text.
		assertEquals(Arrays.asList("在，马上到", longText.substring(0, 500), longText.substring(500)), got);
		Host.tapRow((ListView) chat.findViewById(R.id.single_chat_listview), "在，马上到"); // scrolled up to it, it shows
	}

	@Test
	public void withdrawWithinTwoMinutesOnlyAndPeerWithdrawalShows() throws Exception {
		Activity im = login();
		String wangwu = imLogin("wangwu");
		send(wangwu, "1001", "在吗");
		waitFor(im, "在吗");
		Activity chat = openChat(im, "王五");
		type(chat, "第一条");
		// Waits until the peer has pulled the first text, so it is stored before the server clock
		// moves.
		received(wangwu, "IM_txt", 1);
		// The first text now counts as three minutes old by the server clock, while the second is
		// sent after the move and is fresh.
		StubServer.clock(3 * 60 * 1000); // three minutes later by the server's clock
		type(chat, "第二条");
		received(wangwu, "IM_txt", 1);
		longPress(chat, "第一条");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 撤回
		Host.idle(100);
		// The refusal shows as a dialog message, not as a toast.
		assertEquals("超过两分钟不能撤回", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		longPress(chat, "第二条");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(chat, "你撤回了一条消息");
		// Exactly one single-chat withdrawal notice from 1001 must reach the peer.
		JSONObject withdrawal = received(wangwu, "MESSAGE_WITHDRAWAL_SINGLE_CHAT", 1).get(0);
		assertEquals("1001", withdrawal.getString("senderId"));
		// The refused withdrawal leaves the first text in place.
		assertTrue(Host.texts(chat).contains("第一条"));
		// the peer withdraws one of his own
		JSONObject sent = send(wangwu, "1001", "发错了");
		waitFor(chat, "发错了");
		// The peer withdraws by the virtualMsgId that the send answer returned; an errorCode of
		// the string "0" means success.
		assertEquals("0", api(wangwu, "/api/msgWithdraw", new JSONObject().put("virtualMsgId", sent.getString("virtualMsgId")).put("userId", "1001")).getString("errorCode"));
		waitFor(chat, "王五撤回了一条消息");
	}

	@Test
	public void groupReadReceiptsUpdateTheUnreadLabelAndViewer() throws Exception {
		Activity im = login();
		String wangwu = imLogin("wangwu");
		waitFor(im, "销售部群"); // the seeded group message
		Activity chat = openChat(im, "销售部群");
		waitFor(chat, "销售部群(3)"); // title with the member count
		type(chat, "周报已交");
		// The group has three members, so a new message starts with the other two unread.
		waitFor(chat, "2人未读");
		String id = null;
		// Looks in the peer's pulled queue for the message 1001 sent and keeps its msgID; if
		// several match, the last one in the list wins.
		for (int i = 0; i < 100 && id == null; i++) {
			JSONArray list = api(wangwu, "/mchl/getMsg", new JSONObject()).getJSONArray("list");
			for (int k = 0; k < list.length(); k++) {
				if ("1001".equals(list.getJSONObject(k).getString("sender"))) {
					id = list.getJSONObject(k).getString("msgID");
				}
			}
			Host.idle(100);
			Thread.sleep(50);
		}
		// The peer marks that message read in group g1, which must bring the label down to one
		// unread.
		api(wangwu, "/mchl/msgReadStatus", new JSONObject().put("msgIds", new JSONArray().put(id)).put("groupId", "g1"));
		waitFor(chat, "1人未读");
		find(chat.getWindow().getDecorView(), "1人未读").performClick();
		Activity viewer = Host.follow(chat, 500);
		assertTrue(viewer instanceof UnreadMembersActivity);
		waitFor(viewer, "未读(1)");
		assertTrue(Host.texts(viewer).contains("李四"));
		// Switching to the read list must show the peer who just read it, with the count of one.
		viewer.findViewById(R.id.read_list).performClick();
		Host.idle(200);
		assertTrue(Host.texts(viewer).toString(), Host.texts(viewer).contains("王五"));
		assertTrue(Host.texts(viewer).contains("已读(1)"));
	}

	/** Taps the row of the IM home's recent chats that shows the name (at once: what the store still queues shows too). */
	static Activity openChat(Activity im, String name) throws Exception {
		// Finds the first text view under the recent-chat list that exactly equals the name; if
		// none matches, find returns null and the walk below throws.
		View v = find(im.findViewById(R.id.communicate_listview), name);
		// Climbs from the text view up to the whole row, since the click handler sits on the row
		// layout.
		while (v.getId() != R.id.recent_chat_layout) {
			v = (View) v.getParent();
		}
		v.performClick();
		return Host.follow(im, 500);
	}

	@Test
	public void newMessageNotifiesAndItsTapOpensTheChatUnlessDoNotDisturb() throws Exception {
		Activity im = login();
		String wangwu = imLogin("wangwu");
		NotificationManager nm = (NotificationManager) im.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(im, "明天的客户拜访"); // the seeded message
		// Clearing all notifications first makes the new message's notification the only one, so
		// index 0 is that one.
		nm.cancelAll();
		send(wangwu, "1001", "客户到了");
		Activity[] chat = new Activity[1];
		ImSession.whileQueued("客户到了", () -> { // its notification tapped within the second it came
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("王五", shadowOf(n).getContentTitle().toString());
			assertEquals("客户到了", shadowOf(n).getContentText().toString());
			// The notification's pending intent is opened as the system would on a tap, and the
			// screen it starts is followed.
			chat[0] = Host.follow(Host.start(shadowOf(n.contentIntent).getSavedIntent()), 500);
			waitFor(chat[0], "客户到了");
			return true;
		});
		waitFor(im, "客户到了");
		// do-not-disturb: the message arrives without a notification
		IMMsgCenter.setDNDFlag(chat[0], true);
		nm.cancelAll();
		send(wangwu, "1001", "请下楼");
		waitFor(chat[0], "请下楼");
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void searchFindsChatsByTheirTextAndOpensTheirKind() throws Exception {
		Activity im = login();
		String wangwu = imLogin("wangwu");
		send(wangwu, "1001", "本周目标是十个客户");
		waitFor(im, "本周目标是十个客户");
		waitFor(im, "销售部群"); // the seeded group message: 大家好，本周目标已发群公告。
		((EditText) im.findViewById(R.id.im_contact_filter_edit)).setText("本周目标");
		Host.idle(100);
		ListView results = im.findViewById(R.id.msg_lv_search_result);
		// Exactly two results: the one-to-one chat and the seeded group, both containing the
		// searched words.
		assertEquals(2, results.getAdapter().getCount());
		List<String> shown = Host.texts(im);
		assertTrue(shown.toString(), shown.contains("王五") && shown.contains("销售部群"));
		// The result order is not fixed, so the row whose item has id g1 is picked.
		int row = "g1".equals(((JSONObject) results.getAdapter().getItem(0)).optString("id")) ? 0 : 1;
		results.performItemClick(results.getChildAt(row), row, row);
		Activity chat = Host.follow(im, 500);
		assertTrue(chat instanceof ChatActivity);
		assertEquals(1, chat.getIntent().getIntExtra("type", -1)); // a fixed group
		waitFor(chat, "销售部群(3)");
		waitFor(chat, "大家好，本周目标已发群公告。");
	}

	@Test
	public void longPressCopiesForwardsToAGroupAndDeletes() throws Exception {
		Activity im = login();
		String wangwu = imLogin("wangwu");
		send(wangwu, "1001", "合同编号A123");
		waitFor(im, "合同编号A123");
		Activity chat = openChat(im, "王五");
		waitFor(chat, "合同编号A123");
		longPress(chat, "合同编号A123");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 复制
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("合同编号A123", clip.getPrimaryClip().getItemAt(0).getText().toString());
		// forward: 转发 -> 群组 -> 项目讨论组
		longPress(chat, "合同编号A123");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Host.idle(100);
		// The forward item starts a picker for a result; Robolectric only records that start, so
		// the test opens each screen itself.
		ShadowActivity.IntentForResult toTranspond = shadowOf(chat).getNextStartedActivityForResult();
		Activity transpond = Host.start(toTranspond.intent);
		ListView choices = transpond.findViewById(R.id.person_or_group);
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		ShadowActivity.IntentForResult toGroups = shadowOf(transpond).getNextStartedActivityForResult();
		Activity groups = Host.start(toGroups.intent);
		waitFor(groups, "项目讨论组");
		ListView list = groups.findViewById(R.id.select_group_listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Results are handed back by hand from the inside out: the group list's result goes to the
		// forward screen, then the forward screen's result goes to the chat.
		shadowOf(transpond).receiveResult(toGroups.intent, Activity.RESULT_OK, shadowOf(groups).getResultIntent());
		shadowOf(chat).receiveResult(toTranspond.intent, Activity.RESULT_OK, shadowOf(transpond).getResultIntent());
		List<JSONObject> got = received(wangwu, "IM_txt", 1);
		// The forward must go out as a group message to g2, with the text unchanged.
		assertEquals("group", got.get(0).getString("mk"));
		assertEquals("g2", got.get(0).getString("rids"));
		assertEquals("合同编号A123", unescape(got.get(0).getString("content")));
		// delete it from this chat
		longPress(chat, "合同编号A123");
		// Deleting removes the message from this chat only.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 删除
		Host.idle(200);
		assertFalse(Host.texts(chat).contains("合同编号A123"));
	}

	@Test
	public void swipingAConversationLeftShowsDeleteWhichRemovesIt() throws Exception {
		Activity im = login();
		waitFor(im, "明天的客户拜访准备好了吗？");
		waitFor(im, "销售部群");
		View row = find(im.findViewById(R.id.communicate_listview), "王五");
		while (row.getId() != R.id.recent_chat_layout) {
			row = (View) row.getParent();
		}
		long t = SystemClock.uptimeMillis();
		// A 100 px swipe to the left at y 40, from x 300 to x 200, over 100 ms.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 40, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 40, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 40, 0));
		Host.idle(1000);
		// The delete button is looked up in the row's parent, the item that holds both the row and
		// its hidden button.
		View delete = ((View) row.getParent()).findViewById(R.id.recent_chat_item_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		Host.idle(1500);
		Thread.sleep(1500); // the store writes once a second
		assertFalse(Host.texts(im).contains("王五"));
		assertTrue(Host.texts(im).contains("销售部群"));
		// A new IM home reads the stored list, which checks that the deletion was saved and not
		// only drawn.
		Activity again = Host.start(new Intent(im, IMMainFragmentActivity.class));
		assertFalse(Host.texts(again).contains("王五"));
		assertTrue(Host.texts(again).contains("销售部群"));
	}

	@Test
	public void lockScreenListsNewMessagesAndDoubleTapOpensTheDiscussionGroup() throws Exception {
		Activity im = login();
		String wangwu = imLogin("wangwu");
		// A group text names the group in rids and groupName and is addressed by group_id rather
		// than a receivers list.
		JSONObject content = new JSONObject().put("type", "IM_txt").put("content", escape("下午评审改到四点")).put("mk", "group")
				.put("rids", "g2").put("groupName", "项目讨论组").put("senderName", "王五");
		api(wangwu, "/mchl/sendMsg", new JSONObject().put("group_id", "g2").put("msgContent", content));
		waitFor(im, "下午评审改到四点");
		send(wangwu, "1001", "记得带电脑");
		waitFor(im, "记得带电脑");
		// Keeps the application's new-message broadcasts in the order they were sent; the last two
		// are the group text and then the one-to-one text.
		List<Intent> arrived = new ArrayList<>();
		for (Intent it : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (IMPubConstant.ACTION_NEW_MESSAGE.equals(it.getAction())) {
				arrived.add(it);
			}
		}
		// the screen over the lock screen, as its manifest entry starts it, one message after the other
		Intent first = new Intent(im, KeyguardActivity.class).putExtras(arrived.get(arrived.size() - 2));
		ActivityController<KeyguardActivity> lock = Robolectric.buildActivity(KeyguardActivity.class, first).setup();
		lock.newIntent(new Intent(im, KeyguardActivity.class).putExtras(arrived.get(arrived.size() - 1)));
		Host.idle(100);
		waitFor(lock.get(), "下午评审改到四点");
		waitFor(lock.get(), "记得带电脑");
		ListView msgs = lock.get().findViewById(R.id.lv_msg);
		// Two clicks on the top row make the double tap; the checks below show it was the group
		// text that opened.
		msgs.performItemClick(msgs.getChildAt(0), 0, 0);
		msgs.performItemClick(msgs.getChildAt(0), 0, 0); // double tap
		Activity chat = Host.follow(lock.get(), 1000);
		assertTrue(chat instanceof ChatActivity);
		assertEquals(2, chat.getIntent().getIntExtra("type", -1)); // a discussion group
		waitFor(chat, "项目讨论组(3)");
	}

	@Test
	public void aPeersNewPhotoPurgesOnlyHisCachedAvatar() throws Exception {
		Activity im = login();
		waitFor(im, "明天的客户拜访准备好了吗？");
		// The peer's photo URL, 1003 being the peer's employee id; the memory cache key adds a
		// size suffix to the URL.
		String url = IMMsgCenter.empImgAddrPath + "/uf/employee/photo/1003.jpg";
		ImageLoader loader = ImageLoader.getInstance();
		loader.getMemoryCache().put(url + "_80x80", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		loader.getDiskCache().save(url, new ByteArrayInputStream(new byte[] { 1, 2, 3 }), null);
		// Two local photo files, the peer's and another employee's, so the test can tell a
		// targeted purge from a cleared folder.
		File his = new File(FilePathUtils.getDefaultFilePath(im), "1003.jpg");
		File other = new File(FilePathUtils.getDefaultFilePath(im), "1002.jpg");
		for (File f : new File[] { his, other }) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[] { 1 });
		}
		// wangwu sets a new photo on the server, which tells everyone else
		read(post("/mxm/api/v1/emp/update", null, new JSONObject().put("id", "1003").put("imageAddress", "/uf/employee/photo/1003_new.jpg")));
		// Polls up to 200 times, idling 100 ms and sleeping 20 ms each round, until the peer's
		// file is gone.
		for (int i = 0; i < 200 && his.exists(); i++) {
			Host.idle(100);
			Thread.sleep(20);
		}
		assertFalse(his.exists());
		assertTrue(other.exists());
		// The cached bitmap must be gone, whether the whole memory cache was cleared or only that
		// key.
		assertTrue(loader.getMemoryCache().keys().isEmpty() || !loader.getMemoryCache().keys().contains(url + "_80x80"));
		assertFalse(loader.getDiskCache().get(url) != null && loader.getDiskCache().get(url).exists());
	}

	@Test
	public void aFileChosenFromStorageReachesThePeer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
		File docs = new File(Environment.getExternalStorageDirectory(), "Documents");
		docs.mkdirs();
		// The file content is written as UTF-8 so it can be compared with what the stub serves
		// back.
		Files.write(new File(docs, "报价单.txt").toPath(), "单价100元".getBytes(StandardCharsets.UTF_8));
		Activity im = login();
		String wangwu = imLogin("wangwu");
		send(wangwu, "1001", "报价单发我一下");
		waitFor(im, "报价单发我一下");
		Activity chat = openChat(im, "王五");
		chat.findViewById(R.id.base_chat_ic_more).performClick();
		GridView more = chat.findViewById(R.id.base_chat_more_item_grid);
		more.performItemClick(more.getChildAt(2), 2, 2); // 文件
		ShadowActivity.IntentForResult toChooser = shadowOf(chat).getNextStartedActivityForResult();
		Activity chooser = Host.start(toChooser.intent);
		ListView files = chooser.findViewById(R.id.list_file);
		chooser.findViewById(R.id.btn_send).performClick(); // nothing chosen yet: stays
		// With nothing ticked, send keeps the chooser open.
		assertFalse(chooser.isFinishing());
		Host.idle(100);
		// The first row of the chooser's list is the storage root.
		files.performItemClick(files.getChildAt(0), 0, 0); // the storage
		Host.tapRow(files, "Documents");
		Host.tapRow(files, "报价单.txt");
		chooser.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null); // up to the storage: nothing ticked there, 发送 stays
		chooser.findViewById(R.id.btn_send).performClick();
		assertFalse(chooser.isFinishing());
		Host.tapRow(files, "Documents");
		Host.tapRow(files, "报价单.txt");
		chooser.findViewById(R.id.btn_send).performClick();
		assertTrue(chooser.isFinishing());
		shadowOf(chat).receiveResult(toChooser.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		JSONObject got = received(wangwu, "IM_file", 1).get(0);
		JSONObject info = ChatMoreTest.fileInfo(got);
		assertEquals("报价单.txt", info.getString("name"));
		// The file URL the peer received has its host swapped for the stub server's host, and is
		// fetched without a proxy.
		HttpURLConnection c = (HttpURLConnection) new URL(info.getString("url").replace("https://www.app-host.example", "http://" + System.getProperty("stubserver.host", "127.0.0.1"))).openConnection(Proxy.NO_PROXY);
		// The downloaded body must equal what was written to storage.
		assertEquals("单价100元", read(c));
		waitFor(chat, "报价单.txt");
	}

	@Test
	public void groupInfoPinsTheChatAndItsFilesScreenOpensWithTheDebugTitle() throws Exception {
		Activity im = login();
		waitFor(im, "明天的客户拜访准备好了吗？");
		waitFor(im, "销售部群");
		Activity chat = openChat(im, "销售部群");
		chat.findViewById(R.id.actionbar_right_btn).performClick();
		Activity info = Host.follow(chat, 500);
		assertTrue(info instanceof GroupInfoActivity);
		View pin = info.findViewById(R.id.switch_chat_top_btn);
		pin.performClick(); // 置顶聊天
		// One click turns pinning on, shown by the switch's on image.
		assertEquals(View.VISIBLE, pin.findViewById(R.id.switch_on).getVisibility());
		Host.idle(200);
		ListView list = im.findViewById(R.id.communicate_listview);
		// After pinning, the first row of the home list must be the group.
		assertTrue(Host.texts(im).toString(), find(list.getChildAt(0), "销售部群") != null);
		// 文件: the chat's files screen and its title bar
		info.findViewById(R.id.tv_file).performClick();
		Activity files = Host.follow(info, 500);
		assertTrue(files instanceof ChatFileActivity);
		View title = files.findViewById(R.id.actionbar_title);
		// Six taps on the title bar switch debug mode on, confirmed by the toast.
		for (int i = 0; i < 6; i++) {
			title.performClick();
		}
		assertEquals("调试模式启动", ShadowToast.getTextOfLatestToast());
		// The debug flag is static, and static fields survive into the next test in this JVM, so
		// it is turned off here.
		LogUtil.debug = false;
		files.findViewById(R.id.actionbar_btn_back).performClick();
		assertTrue(files.isFinishing());
	}

	@Test
	public void unpinningAChatThatIsNotPinnedKeepsItInTheList() throws Exception {
		Activity im = login();
		waitFor(im, "销售部群");
		ListView list = im.findViewById(R.id.communicate_listview);
		int rows = list.getAdapter().getCount();
		// 置顶聊天 switched off for the chat with 王五, which is not pinned
		im.sendBroadcast(new Intent(IMPubConstant.ACTION_TO_TOP).putExtra("id", "1003").putExtra("chatType", 0).putExtra("flag", false));
		Host.idle(200);
		// The row count must stay the same: unpinning must not drop the chat from the list.
		assertEquals(rows, list.getAdapter().getCount());
		im.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_USERS)); // the list redrawn
		Host.idle(200);
		assertTrue(Host.texts(im).contains("王五"));
	}

	@Test
	public void historyLoadsOlderPagesByPullingDownAndKeepsADraft() throws Exception {
		Activity im = login();
		String wangwu = imLogin("wangwu");
		for (int i = 1; i <= 15; i++) {
			// Fifteen texts, numbered with two digits from 01 to 15, so their order is easy to
			// read.
			send(wangwu, "1001", String.format("消息%02d", i));
		}
		waitFor(im, "消息15");
		Activity chat = openChat(im, "王五");
		ListView list = chat.findViewById(R.id.single_chat_listview);
		BaseAdapter rows = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Waits up to 50 rounds of 100 ms for the first page to fill.
		for (int i = 0; i < 50 && rows.getCount() < 10; i++) {
			Host.idle(100);
		}
		assertEquals(10, rows.getCount()); // one page: 消息06 to 消息15
		list.setSelection(0);
		Host.idle(200);
		long t = SystemClock.uptimeMillis();
		// Drags down from y 100 to y 800 while the list sits at its top, which is the pull that
		// loads the older page.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 800, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 800, 0));
		// Waits for 16 rows: the 10 already shown, the five older texts 01 to 05, and the one
		// seeded message.
		for (int i = 0; i < 50 && rows.getCount() < 16; i++) {
			Host.idle(200);
		}
		// Each row's text and server id are added to the failure message, to show which rows came
		// or went missing.
		StringBuilder dump = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			IMMessage m = (IMMessage) rows.getItem(i);
			dump.append(m.content.optString("content")).append('/').append(m.serviceId).append(' ');
		}
		assertEquals(dump.toString(), 16, rows.getCount()); // the older page, the seeded message among it
		// a draft stays with the conversation
		((EditText) chat.findViewById(R.id.base_chat_et_msg)).setText("晚点回复你");
		chat.onBackPressed(); // back: the system then pauses, stops and destroys the screen
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		host.callActivityOnPause(chat);
		host.callActivityOnStop(chat);
		host.callActivityOnDestroy(chat);
		Host.idle(500);
		// The saved draft shows on the conversation's row in the IM home.
		waitFor(im, "晚点回复你");
		Activity again = openChat(im, "王五");
		// Reopening the chat puts the draft back in the input.
		assertEquals("晚点回复你", ((EditText) again.findViewById(R.id.base_chat_et_msg)).getText().toString());
	}

	@Test
	public void picturesFromTheCameraAndTheAlbumReachThePeer() throws Exception {
		File shot = new File(Environment.getExternalStorageDirectory(), "Pictures/门头.png");
		shot.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(shot)) {
			// A 40 by 30 PNG written to the pictures folder; the camera step copies it and the
			// album step picks it.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// the device's media store lists the picture
		MatrixCursor media = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		media.addRow(new Object[] { shot.getPath() });
		// Registered under the media store authority, so the album's queries get this one row.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStand(media));
		Activity im = login();
		String wangwu = imLogin("wangwu");
		send(wangwu, "1001", "拍张门头照片");
		waitFor(im, "拍张门头照片");
		Activity chat = openChat(im, "王五");
		GridView more = chat.findViewById(R.id.base_chat_more_item_grid);
		// 拍照: the camera writes its picture where it is told
		chat.findViewById(R.id.base_chat_ic_more).performClick();
		more.performItemClick(more.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent names its output file; the test writes the picture there itself and
		// returns RESULT_OK with no data.
		Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(shot.toPath(), new File(target.getPath()).toPath());
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		received(wangwu, "IM_img", 1);
		// 相册, original size
		Thread.sleep(900);
		chat.findViewById(R.id.base_chat_ic_more).performClick();
		more.performItemClick(more.getChildAt(1), 1, 1);
		ShadowActivity.IntentForResult toAlbum = shadowOf(chat).getNextStartedActivityForResult();
		Activity album = Host.start(toAlbum.intent);
		GridView grid = album.findViewById(com.panda.safe.R.id.ps_grid);
		Host.idle(100);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		((CheckBox) album.findViewById(com.panda.safe.R.id.ps_original)).setChecked(true);
		album.findViewById(com.panda.safe.R.id.ps_done).performClick();
		shadowOf(chat).receiveResult(toAlbum.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
		JSONObject img = received(wangwu, "IM_img", 1).get(0);
		JSONObject info = ChatMoreTest.fileInfo(img);
		assertEquals(shot.length(), info.getLong("size"));
	}

	/** The device's media store: answers every query with the given rows. */
	static class MediaStand extends android.content.ContentProvider {
		private final MatrixCursor rows;

		MediaStand(MatrixCursor rows) {
			this.rows = rows;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The same cursor serves every query, so it is rewound before each one and every
			// caller reads from the first row.
			rows.moveToPosition(-1);
			return rows;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Types a text into the chat's input and taps send. */
	static void type(Activity chat, String text) throws Exception {
		Thread.sleep(900); // past the double-click guard
		((EditText) chat.findViewById(R.id.base_chat_et_msg)).setText(text);
		chat.findViewById(R.id.base_chat_btn_send).performClick();
		// Idles once so the send's work is queued before the caller goes on.
		Host.idle(100);
	}

	/** Long-presses the chat row that shows the text. */
	static void longPress(Activity chat, String text) {
		View v = find(chat.getWindow().getDecorView(), text);
		// Climbs from the text view to the first ancestor that takes long presses, the view that
		// holds the row's menu.
		while (!v.isLongClickable()) {
			v = (View) v.getParent();
		}
		v.performLongClick();
		Host.idle(100);
	}

	/**
	 * Depth-first search in child order for a text view whose text exactly equals the given one
	 * (waitFor only needs it to contain the text); returns the first match, or null.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Pulls the peer's waiting items (bounded wait) until n of the type from zhangsan came; returns their msgContent. */
	static List<JSONObject> received(String cookie, String type, int n) throws Exception {
		List<JSONObject> got = new ArrayList<>();
		// At most 100 rounds of about 150 ms each; every round adds all matching items that the
		// pull returned.
		for (int i = 0; i < 100 && got.size() < n; i++) {
			JSONArray list = api(cookie, "/mchl/getMsg", new JSONObject()).getJSONArray("list");
			for (int k = 0; k < list.length(); k++) {
				JSONObject c = list.getJSONObject(k).getJSONObject("msgContent");
				if ("1001".equals(list.getJSONObject(k).getString("sender")) && type.equals(c.getString("type"))) {
					got.add(c);
				}
			}
			Host.idle(100);
			Thread.sleep(50);
		}
		// Exactly n must arrive; more than n matches within the rounds also fails here.
		assertEquals(n, got.size());
		return got;
	}

	static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (String part : s.split("\\\\u")) {
			if (!part.isEmpty()) {
				b.append((char) Integer.parseInt(part, 16));
			}
		}
		return b.toString();
	}

	/** Signs zhangsan in through the app's own login and opens the IM home through its manifest entry. */
	static Activity login() throws Exception {
		Activity screen = Host.login("zhangsan", "123456");
		assertTrue(screen instanceof WebViewActivity);
		// Fifteen rounds of 100 ms idle plus 100 ms sleep, about three seconds, for the IM login
		// and its first pull.
		for (int i = 0; i < 15; i++) { // the IM login and its first pull run on; the store writes once a second
			Host.idle(100);
			Thread.sleep(100);
		}
		Activity im = Host.start(new Intent(screen, IMMainFragmentActivity.class));
		waitFor(im, "明天的客户拜访准备好了吗？"); // the IM login's first pull
		// wake-ups are QoS 0: wait until the push channel is connected and subscribed
		Field client = MsgSyncCenter.class.getDeclaredField("mqttClient");
		client.setAccessible(true);
		// Polls up to 100 times, 50 ms apart, until the MQTT client exists and is connected; if it
		// never connects, the test goes on anyway.
		for (int i = 0; i < 100; i++) {
			MqttAsyncClient c = (MqttAsyncClient) client.get(MsgSyncCenter.getInstance(null));
			if (c != null && c.isConnected()) {
				break;
			}
			Thread.sleep(50);
		}
		// A short pause after connecting, for the subscription the wake-ups depend on.
		Thread.sleep(300);
		return im;
	}

	/** Waits (bounded) until the screen shows a text containing the given one. */
	static void waitFor(Activity screen, String text) throws Exception {
		// A 20-second deadline; each round checks every shown text for the substring, then idles
		// and sleeps.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			for (String s : Host.texts(screen)) {
				if (s.contains(text)) {
					return;
				}
			}
			Host.idle(100);
			Thread.sleep(20);
		}
		// The failure lists every text the screen showed, to help tell a wrong text from a slow
		// one.
		throw new AssertionError("not shown: " + text + " in " + Host.texts(screen));
	}

	/** wangwu's side: the IM login of the server's own API; returns the session cookie. */
	static String imLogin(String name) throws Exception {
		// The imei is built from the peer's name, which gives each peer account a device id of its
		// own.
		HttpURLConnection c = post("/mchl/login", null, new JSONObject().put("loginName", name).put("password", "123456").put("imei", "peer-" + name));
		String cookie = c.getHeaderField("Set-Cookie");
		read(c);
		// Keeps only the name=value part before the first semicolon, dropping the cookie
		// attributes; with no Set-Cookie header this throws.
		return cookie.split(";")[0];
	}

	/** wangwu sends a text, \\u-escaped as chat text travels; returns the server's answer. */
	static JSONObject send(String cookie, String to, String text) throws Exception {
		JSONObject content = new JSONObject().put("type", "IM_txt").put("content", escape(text)).put("mk", "chat").put("rids", to).put("senderName", "王五");
		// A one-to-one send lists its single receiver in receivers and again in rids inside the
		// content.
		return api(cookie, "/mchl/sendMsg", new JSONObject().put("receivers", new JSONArray().put(to)).put("msgContent", content));
	}

	/** Chat text travels \\u-escaped. */
	static String escape(String text) {
		StringBuilder b = new StringBuilder();
		for (char ch : text.toCharArray()) {
			b.append("\\u").append(Integer.toHexString(ch));
		}
		return b.toString();
	}

	static JSONObject api(String cookie, String path, JSONObject body) throws Exception {
		// The answer body is parsed as one JSON object; a body that is not an object throws.
		return new JSONObject(read(post(path, cookie, body)));
	}

	private static HttpURLConnection post(String path, String cookie, JSONObject body) throws Exception {
		// Paths outside /mxm/ get the IM prefix, so /mchl/login is sent as /mchl/jsse/mchl/login.
		if (!path.startsWith("/mxm/")) {
			path = "/mchl/jsse" + path;
		}
		URL url = new URL("http://" + System.getProperty("stubserver.host", "127.0.0.1") + ":" + Integer.getInteger("stubserver.http.port", 80) + path);
		HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		// The JSON body is written as UTF-8; the request completes when read opens the answer.
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	private static String read(HttpURLConnection c) throws Exception {
		// Reads the whole answer body as UTF-8; HttpURLConnection throws here on an error status
		// such as 404 or 500.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
