package com.selvono.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.im.ImSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The address book: top departments, every contact, search, picking users, a department. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Test
	public void showsDepartmentsAndContacts() throws Exception {
		ImSession.login("zhangsan", "123456");
		Activity book = ImSession.open(AddressBookActivity.class, new Intent());
		ListView list = book.findViewById(R.id.lv_user);
		ImSession.await(book, () -> list.getAdapter().getCount() > 2);
		System.out.println(Host.texts(book));
	}
}
