package com.selvono.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.im.ImSession;
import com.selvono.im.adapter.AddressBookAdapter;
import com.selvono.im.widget.RoomSideBar;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

/** The address book (as the side menu opens it), the company tree below it and an employee's profile. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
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
	public void contactsSearchAndLetterIndex() throws Exception {
		ImSession.login("zhangsan", "123456");
		Activity book = ImSession.open(AddressBookActivity.class, new Intent());
		ListView list = book.findViewById(R.id.lv_user);
		ImSession.await(book, () -> list.getAdapter().getCount() > 5);
		List<String> rows = Host.textsOf(list);
		assertTrue(rows.toString(), rows.contains("总公司"));

		// the letter index: touching "W" shows the letter and brings 王五 to the top of the list
		RoomSideBar bar = book.findViewById(R.id.address_sideBar);
		float y = bar.getHeight() * (23 + 0.5f) / 27;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		Host.idle(100);
		List<android.view.View> windows = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
				book.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews();
		assertTrue(windows.stream().anyMatch(v -> v instanceof TextView && "W".equals(((TextView) v).getText().toString())));
		assertEquals("王五", ((AddressBookAdapter.ContactItem) list.getItemAtPosition(list.getFirstVisiblePosition())).user.getName());

		EditText search = book.findViewById(R.id.filter_edit);
		search.setText("李");
		ImSession.await(book, () -> list.getAdapter().getCount() == 1);
		assertEquals("[L, 李四]", Host.textsOf(list).toString());
		// searching for nothing (blanks) asks nothing and keeps the results
		search.setText("   ");
		Host.idle(500);
		assertEquals("[L, 李四]", Host.textsOf(list).toString());
		search.setText("");
		ImSession.await(book, () -> list.getAdapter().getCount() > 5);
	}

	@Test
	public void companyTreeDownToAProfile() throws Exception {
		ImSession.login("zhangsan", "123456");
		Activity book = ImSession.open(AddressBookActivity.class, new Intent());
		ListView list = book.findViewById(R.id.lv_user);
		ImSession.await(book, () -> list.getAdapter().getCount() > 5);
		Host.tapRow(list, "总公司");
		Activity company = ImSession.child(book);
		ListView depts = company.findViewById(R.id.section_listview);
		ImSession.await(company, () -> Host.textsOf(depts).contains("销售部"));
		assertTrue(Host.textsOf(depts).contains("技术部"));
		Host.tapRow(depts, "销售部");
		ImSession.await(company, () -> Host.textsOf(depts).contains("华东销售组") && Host.textsOf(depts).contains("王五"));
		Host.tapRow(depts, "王五");
		Activity profile = ImSession.child(company);
		ImSession.await(profile, () -> "13800000003".equals(((TextView) profile.findViewById(R.id.emp_tv_phone)).getText().toString()));
		assertEquals("王五", ((TextView) profile.findViewById(R.id.emp_tv_name)).getText().toString());
		assertEquals("销售部", ((TextView) profile.findViewById(R.id.emp_tv_dept)).getText().toString());

		// the e-mail row opens a mail app on the address; 发消息 opens the chat with him
		profile.findViewById(R.id.emp_layout_send_msg_rl).performClick();
		Intent mail = shadowOf(profile).getNextStartedActivity();
		Intent target = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:wangwu@office.example", target.getData().toString());
		profile.findViewById(R.id.emp_tv_phone_sms).performClick();
		assertEquals("smsto:13800000003", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString());
		profile.findViewById(R.id.emp_tv_phone_call).performClick();
		assertEquals("tel:13800000003", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString());
		profile.findViewById(R.id.emp_send_msg).performClick();
		Intent chat = shadowOf(profile).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("1003", chat.getStringExtra("id"));

		// back climbs one level
		company.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		ImSession.await(company, () -> Host.textsOf(depts).contains("技术部"));
		assertFalse(company.isFinishing());
	}
}
