/*
 * Drives the fixed-group flows under Robolectric against StubServer. A member searches for a group
 * and applies, the owner approves or refuses from the system-message screen, and the owner adds
 * and removes members through the info grid and the contact picker. Each test logs in first;
 * StubServer is reset before it and ImSession.fresh runs after it. Server state is read back
 * through ImSession.im calls under other ids, and replies queued for a user are read with
 * ImSession.waitingFor.
 */
package com.selvono.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.im.ImSession;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.MessageManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Fixed groups: found and applied for, the owner approving or refusing, and the owner's member grid. */
@RunWith(RobolectricTestRunner.class)
public class FixedGroupTest {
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

	@Before
	public void reset() {
		StubServer.reset();
	}

	/**
	 * Reads g1 or any other group's member list as 1003 (王五) and returns it as JSON text for
	 * contains checks on names.
	 */
	private static String members(String group) throws Exception {
		return ImSession.im("1003", "/api/v1/chat_group/groupEmpList", "{\"id\":\"" + group + "\"}").toString();
	}

	@Test
	public void findApplyAndBeApproved() throws Exception {
		ImSession.login("zhangsan", "123456");
		// Type 1 lists the fixed groups the user belongs to; 销售部群 is one of them.
		Activity mine = ImSession.open(DiscussionGroupListActivity.class, new Intent().putExtra("type", 1));
		ListView rows = mine.findViewById(R.id.im_discussion_group_listview);
		ImSession.await(mine, () -> Host.textsOf(rows).contains("销售部群"));
		mine.findViewById(R.id.actionbar_right_btn).performClick();
		Activity find = ImSession.child(mine);
		ListView found = find.findViewById(R.id.im_discussion_group_listview);
		ImSession.await(find, () -> Host.textsOf(found).contains("技术交流群"));
		// The find screen lists only groups the user isn't in, so 销售部群 is absent.
		assertFalse(Host.textsOf(found).contains("销售部群"));
		// the search box filters by name; a name nobody has shows nothing
		EditText key = find.findViewById(R.id.im_contact_filter_edit);
		key.setText("没有这个群");
		Host.idle(100);
		// Filtered rows go into the separate result list. A name no group has leaves that list
		// with 0 rows.
		assertEquals(0, ((ListView) find.findViewById(R.id.im_discussion_group_listview_result)).getAdapter().getCount());
		// Clearing the filter brings the main list back before the apply button in it is tapped.
		key.setText("");
		Host.idle(100);

		Host.row(found, "技术交流群").findViewById(R.id.tv_apply).performClick();
		ImSession.await(find, () -> "申请已提交".equals(ImSession.toast()));
		// The application reaches the owner 1006 as a FIXGROUP_APPLY that names the applicant
		// 1001.
		String atOwner = ImSession.waitingFor("1006");
		assertTrue(atOwner, atOwner.contains("FIXGROUP_APPLY") && atOwner.contains("1001"));
		// the owner (周八) approves
		ImSession.im("1006", "/api/v1/chat_group/managerPerson", "{\"id\":\"g3\",\"name\":\"技术交流群\",\"cuId\":\"1006\",\"cu\":\"周八\","
				+ "\"tip\":\"add\",\"type_status\":1,\"addFlag\":2,\"mems\":[{\"ln\":\"1001\",\"un\":\"张三\"}]}");
		assertTrue(members("g3").contains("张三"));
		// No activity is passed, so this waits on app state alone. An empty message list prints as
		// [], two characters, so a length above 2 means at least one kingnode message arrived.
		ImSession.await(null, () -> GroupManager.getInstance(RuntimeEnvironment.getApplication()).getGroup("g3") != null
				&& MessageManager.getInstance(RuntimeEnvironment.getApplication()).getMessageListById("kingnode", Long.MAX_VALUE, 20)
						.toString().length() > 2);
		assertTrue(MessageManager.getInstance(RuntimeEnvironment.getApplication()).getMessageListById("kingnode", Long.MAX_VALUE, 20)
				.get(0).content.optString("content").contains("通过您的群组申请"));
	}

	@Test
	public void ownerApprovesRefusesAndEditsMembers() throws Exception {
		ImSession.login("wangwu", "123456");
		// 孙七 (1005) and 赵六 (1004) apply before the screen opens. The wait ensures both system
		// messages exist before the list is built.
		ImSession.im("1005", "/api/v1/chat_group/fixGroup_joinApply", "{\"groupId\":\"g1\"}");
		ImSession.im("1004", "/api/v1/chat_group/fixGroup_joinApply", "{\"groupId\":\"g1\"}");
		ImSession.await(null, () -> MessageManager.getInstance(RuntimeEnvironment.getApplication())
				.getMessageListById("kingnode", Long.MAX_VALUE, 20).size() >= 2);
		Activity sys = ImSession.open(SysMsgActivity.class, new Intent());
		ListView list = sys.findViewById(R.id.im_sys_msg_listview);
		Host.idle(100);
		Host.row(list, "孙七申请加入群组").findViewById(R.id.tv_agree).performClick();
		// Approval is checked on the server, because the row's own text isn't checked after
		// agreeing.
		ImSession.await(sys, () -> members("g1").contains("孙七"));
		Host.row(list, "赵六申请加入群组").findViewById(R.id.tv_refuse).performClick();
		ImSession.await(sys, () -> Host.textsOf(Host.row(list, "赵六申请加入群组")).contains("已拒绝"));
		// A refusal reaches the applicant as FIXGROUP_REFUSE, and 赵六 never becomes a member.
		assertTrue(ImSession.waitingFor("1004").contains("FIXGROUP_REFUSE"));
		assertFalse(members("g1").contains("赵六"));

		// the owner's grid: members, then the add and remove tiles; a new member goes before them
		Activity info = ImSession.open(GroupInfoActivity.class, new Intent().putExtra("id", "g1").putExtra("type", 1));
		GridView grid = info.findViewById(R.id.group_chat_gridview);
		ImSession.await(info, () -> Host.textsOf(grid).contains("孙七"));
		// 孙七 joins after the three seeded members, so the add tile is at 4.
		assertEquals("[王五, 张三, 李四, 孙七]", Host.textsOf(grid).toString());
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		Activity picker = ImSession.child(info);
		ListView contacts = picker.findViewById(R.id.lv_user);
		ImSession.await(picker, () -> contacts.getAdapter().getCount() > 3);
		Host.tapRow(contacts, "周八");
		picker.findViewById(R.id.create_group_confirm).performClick();
		ImSession.back(info, picker);
		ImSession.await(info, () -> Host.textsOf(grid).contains("周八"));
		assertTrue(members("g1").contains("周八"));
		assertEquals("[王五, 张三, 李四, 孙七, 周八]", Host.textsOf(grid).toString());
		// With five members in tiles 0 to 4, the add tile is 5 and the remove tile is 6. Tile 1
		// then carries 张三's delete mark.
		grid.performItemClick(grid.getChildAt(6), 6, 6);
		Host.idle(100);
		grid.getChildAt(1).findViewById(R.id.group_chat_item_delete).performClick();
		// The wait is on the server list, so the test doesn't depend on the grid redrawing.
		ImSession.await(info, () -> !members("g1").contains("张三"));
	}

	@Test
	public void membersTickedInADepartmentCanBeConfirmed() throws Exception {
		ImSession.login("wangwu", "123456");
		Activity info = ImSession.open(GroupInfoActivity.class, new Intent().putExtra("id", "g1").putExtra("type", 1));
		GridView grid = info.findViewById(R.id.group_chat_gridview);
		ImSession.await(info, () -> Host.textsOf(grid).contains("李四"));
		grid.performItemClick(grid.getChildAt(3), 3, 3); // the add tile after 王五, 张三, 李四
		Activity picker = ImSession.child(info);
		ListView contacts = picker.findViewById(R.id.lv_user);
		ImSession.await(picker, () -> contacts.getAdapter().getCount() > 3);
		// 总公司 opens a company screen of departments; 孙七 and 周八 are ticked inside 技术部.
		Host.tapRow(contacts, "总公司");
		Activity company = ImSession.child(picker);
		ListView depts = company.findViewById(R.id.section_listview);
		ImSession.await(company, () -> Host.textsOf(depts).contains("技术部"));
		Host.tapRow(depts, "技术部");
		ImSession.await(company, () -> Host.textsOf(depts).contains("周八"));
		Host.tapRow(depts, "孙七");
		Host.tapRow(depts, "周八");
		// A key-down event for back. The first press goes up from 技术部's people to the department
		// list, and the second closes the company screen.
		android.view.KeyEvent back = new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK);
		company.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back);
		ImSession.await(company, () -> Host.textsOf(depts).contains("技术部"));
		company.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back);
		assertTrue(company.isFinishing());
		ImSession.back(picker, company);
		// both come back ticked at once: the bar with its confirm button shows
		assertEquals(View.VISIBLE, picker.findViewById(R.id.images_layout).getVisibility());
		assertEquals("确定(2)", ((Button) picker.findViewById(R.id.create_group_confirm)).getText().toString());
		picker.findViewById(R.id.create_group_confirm).performClick();
		ImSession.back(info, picker);
		ImSession.await(info, () -> members("g1").contains("孙七") && members("g1").contains("周八"));
	}
}
