/*
 * Drives the discussion-group screens under Robolectric, with StubServer behind them, and checks
 * each outcome twice: in the views and through ImSession.im calls made under another user's id.
 * StubServer starts once for the class and is reset before each test, and ImSession.fresh runs
 * after each test, so every test logs in again first. The tests move between screens in a fixed
 * order: ImSession.open starts an activity, ImSession.child takes the one it launched, and
 * ImSession.back returns a finished child to its parent. ImSession.await blocks a step until its
 * condition holds.
 */
package com.selvono.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.im.ImSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Discussion groups: made from picked users, then renamed, given a notice, grown, shrunk, handed over and left. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionGroupTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@After
	public void forget() throws Exception {
		ImSession.fresh();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/**
	 * Runs before each test, so the group, member and message changes one test makes on StubServer
	 * are reset before the next test.
	 */
	@Before
	public void reset() {
		StubServer.reset();
	}

	/**
	 * Returns the groupEmpList reply for the group as plain JSON text, so callers check membership
	 * with contains on whole names such as 王五.
	 */
	private static String members(String asUser, String group) throws Exception {
		return ImSession.im(asUser, "/api/v1/chat_group/groupEmpList", "{\"id\":\"" + group + "\"}").toString();
	}

	/**
	 * Type 2 opens the discussion-group list. The method returns only once the seeded row 项目讨论组
	 * shows, so later taps act on a loaded list.
	 */
	private static Activity groups() throws Exception {
		Activity list = ImSession.open(DiscussionGroupListActivity.class, new Intent().putExtra("type", 2));
		ListView rows = list.findViewById(R.id.im_discussion_group_listview);
		ImSession.await(list, () -> Host.textsOf(rows).contains("项目讨论组"));
		return list;
	}

	@Test
	public void newGroupOfPickedUsersListsItsMembersOnBothSides() throws Exception {
		ImSession.login("zhangsan", "123456");
		Activity list = groups();
		list.findViewById(R.id.actionbar_right_btn).performClick();
		Activity picker = ImSession.child(list);
		ListView contacts = picker.findViewById(R.id.lv_user);
		ImSession.await(picker, () -> contacts.getAdapter().getCount() > 5);
		// Confirming before anyone is picked is refused. The toast text must contain 1, and the
		// picker stays open.
		picker.findViewById(R.id.create_group_confirm).performClick();
		assertTrue(ImSession.toast(), ImSession.toast().contains("1"));
		assertFalse(picker.isFinishing());
		Host.tapRow(contacts, "李四");
		// 王五 is picked inside his department; its 确定 ends both pickers
		Host.tapRow(contacts, "总公司");
		Activity company = ImSession.child(picker);
		ListView depts = company.findViewById(R.id.section_listview);
		ImSession.await(company, () -> Host.textsOf(depts).contains("销售部"));
		Host.tapRow(depts, "销售部");
		ImSession.await(company, () -> Host.textsOf(depts).contains("王五"));
		Host.tapRow(depts, "王五");
		// 李四 was picked on the first screen and 王五 on this one, yet this screen's button counts 2.
		// The selection therefore carries across both picker screens.
		assertTrue(Host.texts(company).toString(), Host.texts(company).contains("确定(2)"));
		company.findViewById(R.id.create_group_confirm).performClick();
		// The department screen's confirm finishes the picker below it as well, so both backs are
		// replayed in order, child first.
		ImSession.back(picker, company);
		assertTrue(picker.isFinishing());
		ImSession.back(list, picker);

		// A one-slot array, because the lambda can't assign a local. Taking the intent inside the
		// condition keeps the first one that has been started, since getNextStartedActivity hands
		// each intent out only once.
		Intent[] chat = new Intent[1];
		ImSession.await(list, () -> (chat[0] = shadowOf(list).getNextStartedActivity()) != null);
		assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
		String id = chat[0].getStringExtra("id");
		// the other side: 李四 has the group, with the three of them
		assertTrue(ImSession.im("1002", "/api/v1/chat_group/group_list", "{\"type_status\":2}").toString().contains(id));
		String atLisi = members("1002", id);
		assertTrue(atLisi, atLisi.contains("张三") && atLisi.contains("李四") && atLisi.contains("王五"));
		// this side: the chat's info screen lists them
		Activity info = ImSession.open(GroupInfoActivity.class, new Intent().putExtra("id", id).putExtra("type", 2));
		GridView grid = info.findViewById(R.id.group_chat_gridview);
		ImSession.await(info, () -> Host.textsOf(grid).contains("王五"));
		// The exact order is the creator first, then the picks in the order they were made.
		assertEquals("[张三, 李四, 王五]", Host.textsOf(grid).toString());
	}

	@Test
	public void ownerRenamesAddsRemovesHandsOverAndLeaves() throws Exception {
		ImSession.login("zhangsan", "123456");
		// Called only for its wait: the list has loaded before the chat and info screens open.
		groups();
		// The chat is opened before the info screen so that the rename can be checked in its title
		// bar without reopening it.
		Activity chat = ImSession.open(ChatActivity.class, new Intent().putExtra("id", "g2").putExtra("type", 2));
		Activity info = ImSession.open(GroupInfoActivity.class, new Intent().putExtra("id", "g2").putExtra("type", 2));
		GridView grid = info.findViewById(R.id.group_chat_gridview);
		ImSession.await(info, () -> Host.textsOf(grid).contains("周八"));
		assertEquals("[张三, 王五, 周八]", Host.textsOf(grid).toString());

		// rename: an empty name and one of 16 characters are refused, 15 are taken
		info.findViewById(R.id.group_chat_name).performClick();
		Activity input = ImSession.child(info);
		EditText text = input.findViewById(R.id.input_et);
		text.setText("");
		input.findViewById(R.id.actionbar_right_btn).performClick();
		assertEquals("请输入修改名称", ImSession.toast());
		text.setText("一二三四五六七八九十一二三四五六");
		input.findViewById(R.id.actionbar_right_btn).performClick();
		// The 16-character name is refused without a toast check; the input screen simply stays
		// open. The 15-character name below is taken and closes it.
		assertFalse(input.isFinishing());
		text.setText("一二三四五六七八九十一二三四五");
		input.findViewById(R.id.actionbar_right_btn).performClick();
		assertTrue(input.isFinishing());
		ImSession.back(info, input);
		ImSession.await(info, () -> "一二三四五六七八九十一二三四五".equals(((TextView) info.findViewById(R.id.group_chat_name)).getText().toString()));
		assertTrue(((TextView) chat.findViewById(R.id.actionbar_title)).getText().toString().startsWith("一二三四五六七八九十一二三四五")); // the open chat, at once
		// The new name is also checked from 王五's side (1003) through groupDetail, not only on this
		// screen.
		assertTrue(ImSession.im("1003", "/api/v1/chat_group/groupDetail", "{\"id\":\"g2\"}").toString().contains("一二三四五六七八九十一二三四五"));

		// the notice
		info.findViewById(R.id.emptyRemark).performClick();
		input = ImSession.child(info);
		((EditText) input.findViewById(R.id.input_et)).setText("周五交周报");
		input.findViewById(R.id.actionbar_right_btn).performClick();
		ImSession.back(info, input);
		// Nothing on the info screen shows the notice, so the wait is on groupDetail as 王五.
		ImSession.await(info, () -> ImSession.im("1003", "/api/v1/chat_group/groupDetail", "{\"id\":\"g2\"}").toString().contains("周五交周报"));

		// add 李四 through the "add" tile, before the add and remove tiles
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		Activity picker = ImSession.child(info);
		ListView contacts = picker.findViewById(R.id.lv_user);
		ImSession.await(picker, () -> contacts.getAdapter().getCount() > 3);
		// The picker leaves out people who are already members, so 王五 isn't offered.
		assertFalse(Host.textsOf(contacts).contains("王五"));
		Host.tapRow(contacts, "李四");
		picker.findViewById(R.id.create_group_confirm).performClick();
		ImSession.back(info, picker);
		ImSession.await(info, () -> Host.textsOf(grid).contains("李四"));
		assertTrue(members("1003", "g2").contains("李四"));
		assertEquals("[张三, 王五, 周八, 李四]", Host.textsOf(grid).toString());

		// remove 周八 with the delete mark the "remove" tile shows
		grid.performItemClick(grid.getChildAt(5), 5, 5);
		Host.idle(100);
		grid.getChildAt(2).findViewById(R.id.group_chat_item_delete).performClick();
		ImSession.await(info, () -> !Host.textsOf(grid).contains("周八"));
		assertFalse(members("1003", "g2").contains("周八"));
		assertEquals("[张三, 王五, 李四]", Host.textsOf(grid).toString());

		// leaving as the owner asks for a new owner first
		info.findViewById(R.id.base_exit).performClick();
		// Accepts the leave dialog. As owner, that opens the chooser of a new owner instead of
		// leaving.
		ImSession.confirm();
		Activity chooser = ImSession.child(info);
		ListView people = chooser.findViewById(R.id.choose_members_lv_user);
		ImSession.await(chooser, () -> Host.textsOf(people).contains("王五"));
		// The chooser lists the other members only, so the owner can't pick themselves.
		assertFalse(Host.textsOf(people).contains("张三"));
		Host.tapRow(people, "王五");
		chooser.findViewById(R.id.actionbar_right_btn).performClick();
		ImSession.await(chooser, () -> chooser.isFinishing());
		ImSession.back(info, chooser);
		assertEquals("您已将群主转让", ImSession.toast());
		JSONObject owner = ImSession.im("1003", "/api/v1/chat_group/groupDetail", "{\"id\":\"g2\"}");
		// 1003 is 王五's id, so the server's detail shows the handover.
		assertEquals("1003", owner.getJSONObject("detail").getString("owner"));
		ImSession.await(info, () -> Host.textsOf(grid).contains("李四"));

		// now a plain member, the owner leaves
		info.findViewById(R.id.base_exit).performClick();
		ImSession.confirm();
		ImSession.await(info, () -> info.isFinishing());
		// The second leave needs no chooser: the dialog's confirm closes the info screen, and 张三
		// drops from the server's list.
		assertFalse(members("1003", "g2").contains("张三"));
	}

	@Test
	public void aFilteredGroupRowKeepsTheForwardedFiles() throws Exception {
		ImSession.login("zhangsan", "123456");
		// A single file path that the list screen is given and must pass unchanged to the chat it
		// opens.
		java.util.ArrayList<String> paths = new java.util.ArrayList<String>(java.util.Arrays.asList("/sdcard/报价单.txt"));
		Activity list = ImSession.open(DiscussionGroupListActivity.class, new Intent().putExtra("type", 1).putStringArrayListExtra("paths", paths));
		ListView rows = list.findViewById(R.id.im_discussion_group_listview);
		ImSession.await(list, () -> Host.textsOf(rows).contains("销售部群"));
		((EditText) list.findViewById(R.id.im_contact_filter_edit)).setText("销售");
		// Typing in the filter moves the rows into a separate result list, so the tap goes to that
		// list and not to the main one.
		Host.tapRow(list.findViewById(R.id.im_discussion_group_listview_result), "销售部群");
		Intent chat = shadowOf(list).getNextStartedActivity();
		assertEquals("g1", chat.getStringExtra("id"));
		// ArrayList equality compares element by element, so the chat gets the same single path in
		// the same order.
		assertEquals(paths, chat.getStringArrayListExtra("paths"));
	}

	@Test
	public void singleChatInfoPinsClearsAndGrowsIntoAGroup() throws Exception {
		ImSession.login("zhangsan", "123456");
		Activity book = ImSession.open(AddressBookActivity.class, new Intent());
		ImSession.await(book, () -> ((ListView) book.findViewById(R.id.lv_user)).getAdapter().getCount() > 5);
		// Type 0 is a one-to-one chat with 1002. The same intent opens both the chat and its info
		// screen.
		Intent withLisi = new Intent().putExtra("id", "1002").putExtra("type", 0);
		Activity talk = ImSession.open(ChatActivity.class, withLisi);
		Activity info = ImSession.open(GroupInfoActivity.class, withLisi);
		GridView grid = info.findViewById(R.id.group_chat_gridview);
		Host.idle(100);
		// A single chat's grid shows only the other person.
		assertEquals("[李四]", Host.textsOf(grid).toString());

		info.findViewById(R.id.switch_chat_top_btn).performClick();
		// Pinning sends a broadcast with ACTION_TO_TOP. The first such intent is taken from the
		// application's sent broadcasts, and get throws if there is none.
		Intent pin = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(it -> com.selvono.im.util.IMPubConstant.ACTION_TO_TOP.equals(it.getAction())).findFirst().get();
		assertEquals("1002", pin.getStringExtra("id"));
		assertTrue(pin.getBooleanExtra("flag", false));
		// Sends 下午见 from 1002 to 1001 as an IM_txt message, with its content passed through
		// ChatTest.escape.
		ImSession.im("1002", "/mchl/sendMsg", new JSONObject().put("receivers", new org.json.JSONArray().put("1001")).put("msgContent",
				new JSONObject().put("type", "IM_txt").put("content", ChatTest.escape("下午见")).put("mk", "chat").put("rids", "1001")).toString());
		// The lambda waits for the message to show in the open chat, then clears and confirms.
		// Returning true ends the wrapped block.
		ImSession.whileQueued("下午见", () -> { // cleared within the second 李四's message came
			ImSession.await(talk, () -> Host.texts(talk).contains("下午见"));
			info.findViewById(R.id.emptyMsg).performClick();
			ImSession.confirm();
			return true;
		});
		assertEquals("已经完成清空", ImSession.toast());
		Thread.sleep(1100); // past the store's next write
		Activity again = ImSession.open(ChatActivity.class, withLisi);
		Host.idle(500);
		// A fresh chat screen opened after the clear must not show the cleared message.
		assertFalse(Host.texts(again).contains("下午见"));
		info.findViewById(R.id.tv_picture).performClick();
		// The file screen is started through the application context, so the intent is read from
		// the application's shadow and not from info's.
		Intent files = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatFileActivity.class.getName(), files.getComponent().getClassName());
		assertEquals("1002", files.getStringExtra("targetId"));

		// "add" beside 李四 picks more people and opens a new group with all of them
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Activity picker = ImSession.child(info);
		ListView contacts = picker.findViewById(R.id.lv_user);
		ImSession.await(picker, () -> contacts.getAdapter().getCount() > 3);
		// 李四 is left out of the picker because he is already in the chat.
		assertFalse(Host.textsOf(contacts).contains("李四"));
		Host.tapRow(contacts, "王五");
		picker.findViewById(R.id.create_group_confirm).performClick();
		ImSession.back(info, picker);
		Intent[] chat = new Intent[1];
		ImSession.await(info, () -> (chat[0] = shadowOf(info).getNextStartedActivity()) != null);
		// Adding people to a single chat starts a new chat of type 2, a discussion group, instead
		// of changing the single chat.
		assertEquals(2, chat[0].getIntExtra("type", 0));
		String atLisi = members("1002", chat[0].getStringExtra("id"));
		assertTrue(atLisi, atLisi.contains("张三") && atLisi.contains("李四") && atLisi.contains("王五"));
	}
}
