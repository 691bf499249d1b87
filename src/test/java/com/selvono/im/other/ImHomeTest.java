/*
 * Opens the IM home under Robolectric, logged in as zhangsan, against StubServer. Its address-book
 * entry opens a contact list whose row starts a chat with that contact. An ACTION_EXIT broadcast
 * then raises a dialog that can't be cancelled, and the home closes only through that dialog's
 * confirm. ImSession.fresh runs after the test.
 */
package com.selvono.im.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import android.widget.ListView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.im.ImSession;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.util.IMPubConstant;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The IM home: its address book opens chats, and its notice that the account logged in elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class ImHomeTest {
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

	@Test
	public void loggedInElsewhereNoticeCannotBeDismissedAndClosesTheHome() throws Exception {
		ImSession.login("zhangsan", "123456");
		Activity home = ImSession.open(IMMainFragmentActivity.class, new Intent());
		// its address book row: there a contact opens the chat with them
		home.findViewById(R.id.im_contact_addressbook).performClick();
		Activity book = ImSession.child(home);
		ListView list = book.findViewById(R.id.lv_user);
		ImSession.await(book, () -> list.getAdapter().getCount() > 5);
		Host.tapRow(list, "李四");
		// Tapping 李四 starts ChatActivity with his id 1002 as the id extra.
		Intent chat = shadowOf(book).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("1002", chat.getStringExtra("id"));

		home.sendBroadcast(new Intent(IMPubConstant.ACTION_EXIT));
		// Gives the broadcast time to be delivered before the latest dialog is read.
		com.selvono.Host.idle(100);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("账号异常", shadowOf(dlg).getTitle().toString());
		assertEquals("你的账号已在其它地方登录", shadowOf(dlg).getMessage().toString());
		// The dialog can't be cancelled, and the home stays open until its button is pressed.
		assertFalse(shadowOf(dlg).isCancelable());
		assertFalse(home.isFinishing());
		ImSession.confirm();
		assertTrue(home.isFinishing());
	}
}
