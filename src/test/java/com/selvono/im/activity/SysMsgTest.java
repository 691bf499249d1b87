/*
 * Drives the system-message screen under Robolectric against StubServer. Friend requests and a
 * group invitation are raised under other users' ids, answered with each row's agree or refuse
 * button, and the reply each sender receives is read with ImSession.waitingFor. Each test logs in
 * first; StubServer is reset before it and ImSession.fresh runs after it.
 */
package com.selvono.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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

/** System messages: friend requests and group invitations answered with their buttons. */
@RunWith(RobolectricTestRunner.class)
public class SysMsgTest {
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

	@Test
	public void friendRequestsAgreedAndRefused() throws Exception {
		ImSession.login("zhangsan", "123456");
		// Two friend requests come from 1002 and 1003. The wait holds until both show as kingnode
		// messages, so the screen opens with two rows.
		ImSession.im("1002", "/api/v1/friend/add", "{\"receiver\":\"1001\",\"name\":\"李四\"}");
		ImSession.im("1003", "/api/v1/friend/add", "{\"receiver\":\"1001\",\"name\":\"王五\"}");
		ImSession.await(null, () -> MessageManager.getInstance(RuntimeEnvironment.getApplication())
				.getMessageListById("kingnode", Long.MAX_VALUE, 20).size() >= 2);
		Activity sys = ImSession.open(SysMsgActivity.class, new Intent());
		ListView list = sys.findViewById(R.id.im_sys_msg_listview);
		Host.idle(100);
		// Rows are found by the sender's name, and each row's label changes once it has been
		// answered.
		Host.row(list, "李四").findViewById(R.id.tv_agree).performClick();
		ImSession.await(sys, () -> Host.textsOf(Host.row(list, "李四")).contains("已同意"));
		Host.row(list, "王五").findViewById(R.id.tv_refuse).performClick();
		ImSession.await(sys, () -> Host.textsOf(Host.row(list, "王五")).contains("已拒绝"));
		assertTrue(ImSession.waitingFor("1002").contains("FRIEND_AGREE"));
		assertTrue(ImSession.waitingFor("1003").contains("FRIEND_REFUSE"));
		// the other way round: 王五 agrees to a request of 张三's; the chat with him and the system list both tell
		ImSession.im("1003", "/api/v1/friend/agreeOrRefuse", "{\"receiver\":\"1001\",\"name\":\"王五\",\"mark\":\"AGREE\"}");
		MessageManager messages = MessageManager.getInstance(RuntimeEnvironment.getApplication());
		String agreed = sys.getString(R.string.agreed_to_your_friend_application);
		ImSession.await(sys, () -> messages.getMessageListById("1003", Long.MAX_VALUE, 20).stream()
				.anyMatch(m -> m.content.optString("content").contains(agreed))
				&& messages.getMessageListById("kingnode", Long.MAX_VALUE, 20).size() == 3);
		// 清空 within the second a new request came: the list stays empty
		ImSession.im("1004", "/api/v1/friend/add", "{\"receiver\":\"1001\",\"name\":\"赵六\"}");
		ImSession.whileQueued("赵六", () -> {
			ImSession.await(sys, () -> Host.row(list, "赵六") != null);
			sys.findViewById(R.id.actionbar_right_btn).performClick();
			ImSession.confirm();
			return true;
		});
		Thread.sleep(1100); // past the store's next write
		ListView again = ImSession.open(SysMsgActivity.class, new Intent()).findViewById(R.id.im_sys_msg_listview);
		// The reopened screen has 0 rows, so the request that came in during the clear didn't
		// reappear.
		assertEquals(0, again.getAdapter().getCount());
	}

	@Test
	public void groupInvitationAgreedAndRenameOfUncachedGroupKept() throws Exception {
		ImSession.login("zhangsan", "123456");
		// 王五 creates a group containing 张三 and 李四. The reply's result field holds the new group's
		// id.
		String gid = ImSession.im("1003", "/api/v1/chat_group/addOrUpdate", "{\"name\":\"周会讨论\",\"cu\":\"王五\","
				+ "\"mems\":[{\"ln\":\"1001\",\"un\":\"张三\"},{\"ln\":\"1002\",\"un\":\"李四\"}]}").getString("result");
		// An addOrUpdate call that carries an existing id renames g2 rather than creating a group.
		ImSession.im("1003", "/api/v1/chat_group/addOrUpdate", "{\"id\":\"g2\",\"name\":\"项目讨论组二期\",\"cu\":\"王五\"}");
		ImSession.await(null, () -> GroupManager.getInstance(RuntimeEnvironment.getApplication()).getGroup(gid) != null
				&& GroupManager.getInstance(RuntimeEnvironment.getApplication()).getGroup("g2") != null
				&& MessageManager.getInstance(RuntimeEnvironment.getApplication()).getMessageListById("kingnode", Long.MAX_VALUE, 20).size() > 0);
		// The locally held group carries the new name, not the seeded one.
		assertEquals("项目讨论组二期", GroupManager.getInstance(RuntimeEnvironment.getApplication()).getGroup("g2").name);
		Activity sys = ImSession.open(SysMsgActivity.class, new Intent());
		ListView list = sys.findViewById(R.id.im_sys_msg_listview);
		Host.idle(100);
		View row = Host.row(list, "周会讨论");
		row.findViewById(R.id.tv_agree).performClick();
		ImSession.await(sys, () -> Host.textsOf(Host.row(list, "周会讨论")).contains("已同意"));
		String atInviter = ImSession.waitingFor("1003");
		// The inviter receives GROUP_AGREE naming 1001 as invited_id.
		assertTrue(atInviter, atInviter.contains("GROUP_AGREE") && atInviter.contains("\"invited_id\":\"1001\""));
	}
}
