/*
 * Robolectric tests that drive the app's web page bridge for calls, texts, mail, device contacts
 * and staff cards. Each test logs in with WebPage.login, invokes a named bridge method with a JSON
 * argument through WebPage.call, then checks either the intent the app started (WebPage.next) or
 * the javascript callback the page heard (WebPage.heard). The stub server runs once for the whole
 * class, while the app process is reset before each test. Answers that arrive later are caught by
 * polling WebPage.next between short idles.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.im.activity.EmpInfoActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

/** A page calls, texts and mails, searches and adds device contacts, and opens a staff card. */
@RunWith(RobolectricTestRunner.class)
public class WebContactsTest {
	/**
	 * One stub server serves every test in the class and is stopped after the last one.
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
	 * Resetting the process before each test keeps login state, toasts and started intents from
	 * one test out of the next.
	 */
	@Before
	public void freshProcess() {
		Host.freshProcess();
	}

	@Test
	public void pageCallsTextsAndMails() throws Exception {
		WebViewActivity home = WebPage.login();
		// A single number skips the picker and opens the dialer straight away with a tel: URI.
		WebPage.call(home, "kndfunc", "openPhone", "{\"phoneNum\":\"13800000002\"}");
		Intent dial = WebPage.next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000002", dial.getDataString());
		// several numbers: the user picks the second
		WebPage.call(home, "kndfunc", "openPhone", "{\"phoneNum\":\"13800000002,0571-86000002\"}");
		// The comma-separated numbers become a list dialog, and item index 1 is the second entry,
		// so the dialer gets tel:0571-86000002.
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(pick).clickOnItem(1);
		assertEquals("tel:0571-86000002", WebPage.next().getDataString());
		// An empty number starts nothing; only the phone_is_null toast appears.
		WebPage.call(home, "kndfunc", "openPhone", "{\"phoneNum\":\"\"}");
		assertEquals(home.getString(R.string.phone_is_null), ShadowToast.getTextOfLatestToast());

		// Comma-separated recipients become one smsto URI joined by semicolons, with the text in
		// the sms_body extra.
		WebPage.call(home, "kndfunc", "openMsg", "{\"to\":\"13800000002,13800000003\",\"message\":\"明天开会\"}");
		Intent sms = WebPage.next();
		assertEquals("smsto:13800000002;13800000003", sms.getDataString());
		assertEquals("明天开会", sms.getStringExtra("sms_body"));

		// The attachment travels as Base64 (NO_WRAP) of the UTF-8 bytes; the test later reads the
		// attached file back to compare the text.
		byte[] report = "季度报表".getBytes("UTF-8");
		WebPage.call(home, "kndfunc", "openEmail", "{\"recemail\":\"lisi@office.example\",\"emailtitle\":\"报表\",\"emailcontent\":\"请查收\","
				+ "\"attachmentName\":\"report.txt\",\"attachmentBase64\":\"" + Base64.encodeToString(report, Base64.NO_WRAP) + "\"}");
		// With an attachment, the mail starts only after the file is written, so the loop idles 50
		// ms up to 100 times (about 5 s) until an intent appears.
		Intent chooser = null;
		for (int i = 0; i < 100 && chooser == null; i++) {
			WebPage.idleFor(50);
			chooser = WebPage.next();
		}
		// The started intent is a chooser, and the mail itself is carried in its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("lisi@office.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("季度报表", new String(Files.readAllBytes(new File(attached.getPath()).toPath()), "UTF-8"));
		// without an attachment the mail goes alone
		WebPage.call(home, "kndfunc", "openEmail", "{\"recemail\":\"lisi@office.example\",\"emailtitle\":\"hi\"}");
		Intent plain = WebPage.next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(null, plain.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void pageAddsAndSearchesDeviceContacts() throws Exception {
		// DeviceContacts answers for the com.android.contacts authority, so the app's inserts and
		// queries land in it.
		Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
		WebViewActivity home = WebPage.login();
		WebPage.call(home, "kndfunc", "insertContact", "{\"name\":\"王五\",\"mobile\":\"13800000003\",\"phone\":\"0571-86000003\",\"sCallback\":\"added\"}");
		assertEquals("javascript:added('" + home.getString(R.string.contact_add_success) + "');", WebPage.heard(home));
		WebPage.call(home, "kndfunc", "insertContact", "{\"name\":\"王府前台\",\"phone\":\"0571-86000009\",\"sCallback\":\"added\"}");
		WebPage.call(home, "kndfunc", "insertContact", "{\"name\":\"李四\",\"mobile\":\"13800000002\",\"sCallback\":\"added\"}");

		// A name fragment matches both 王 contacts in insertion order, one entry each; 王五 is
		// reported with his mobile even though a landline was also saved.
		WebPage.call(home, "kndfunc", "getContacts", "{\"name\":\"王\",\"sCallback\":\"found\"}");
		assertEquals("javascript:found('[{\"name\":\"王五\",\"phone\":\"13800000003\"},{\"name\":\"王府前台\",\"phone\":\"0571-86000009\"}]');",
				WebPage.heard(home));
		// A phone search matches a fragment of the number: "0002" finds 13800000002.
		WebPage.call(home, "kndfunc", "getContacts", "{\"phone\":\"0002\",\"sCallback\":\"found\"}");
		assertEquals("javascript:found('[{\"name\":\"李四\",\"phone\":\"13800000002\"}]');", WebPage.heard(home));
		// With no match the callback still runs, with an empty JSON array.
		WebPage.call(home, "kndfunc", "getContacts", "{\"name\":\"赵\",\"sCallback\":\"found\"}");
		assertEquals("javascript:found('[]');", WebPage.heard(home));
	}

	/** The staff card from a page, and call, SMS and mail from it. */
	@Test
	public void pageOpensStaffCardThatCallsTextsAndMails() throws Exception {
		WebViewActivity home = WebPage.login();
		// The staff card intent arrives only after idling, so it is polled the same way as the
		// mail above.
		WebPage.call(home, "kndfunc", "checkBook", "{\"userId\":\"1002\"}");
		Intent card = null;
		for (int i = 0; i < 100 && card == null; i++) {
			WebPage.idleFor(50);
			card = WebPage.next();
		}
		assertEquals(EmpInfoActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("1002", card.getStringExtra("id"));
		EmpInfoActivity emp = (EmpInfoActivity) Host.start(card);
		assertTrue(Host.texts(emp).toString(), Host.texts(emp).contains("13800000002"));
		emp.findViewById(R.id.emp_tv_phone_call).performClick();
		assertEquals("tel:13800000002", WebPage.next().getDataString());
		emp.findViewById(R.id.emp_tv_phone_sms).performClick();
		assertEquals("smsto:13800000002", WebPage.next().getDataString());
		// The send-message row starts a chooser whose mail intent has a mailto URI for the staff
		// member's address.
		emp.findViewById(R.id.emp_layout_send_msg_rl).performClick();
		Intent mail = WebPage.next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:lisi@"));

		// an unknown staff id opens nothing
		WebPage.call(home, "kndfunc", "checkBook", "{\"userId\":\"9999\"}");
		// Idling a full second gives a late card time to appear, so a null here shows that nothing
		// was started.
		WebPage.idleFor(1000);
		assertEquals(null, WebPage.next());
	}
}
