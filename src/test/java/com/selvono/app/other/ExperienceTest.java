/*
 * A Robolectric test that walks the trial sign-up from its screen to a logged-in home page,
 * against a stub server that records the SMS codes it sends. Each test starts from a fresh process
 * and a reset server, with all permissions granted first. Toasts are polled for, because the code
 * request and the code check answer asynchronously.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.panda.safe.R;
import com.selvono.AppContext;
import com.selvono.Host;
import com.selvono.app.login.view.LoginActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The trial sign-up: phone and SMS code, the role chooser, then the trial account's login. */
@RunWith(RobolectricTestRunner.class)
public class ExperienceTest {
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
		// The fresh process comes before the server reset, so no login state from an earlier test
		// survives.
		Host.freshProcess();
		StubServer.reset();
	}

	@Test
	public void trialSignUpLogsInAsTheChosenDemoAccount() throws Exception {
		Host.grantAll();
		// nothing in the app starts the trial screen: its manifest entry
		Activity trial = Host.start(new Intent(RuntimeEnvironment.getApplication(), ExperienceActivity.class));
		EditText phone = trial.findViewById(R.id.phone_number);
		// Ten digits: rejected at once, so the toast is checked without waiting.
		phone.setText("1390000009");
		trial.findViewById(R.id.send_msg_ex).performClick();
		assertEquals(trial.getString(R.string.phone_is_error), ShadowToast.getTextOfLatestToast());

		phone.setText("13900000099");
		trial.findViewById(R.id.send_msg_ex).performClick();
		awaitToast(trial.getString(R.string.code_get_success));
		((EditText) trial.findViewById(R.id.auth_code)).setText("000000".equals(StubServer.lastSmsCode("13900000099")) ? "111111" : "000000");
		trial.findViewById(R.id.next_button).performClick();
		awaitToast(trial.getString(R.string.code_error));

		((EditText) trial.findViewById(R.id.auth_code)).setText(StubServer.lastSmsCode("13900000099"));
		trial.findViewById(R.id.next_button).performClick();
		Activity chooser = Host.await(trial, ExperienceActivity_chose.class, 10000);
		assertTrue(chooser instanceof ExperienceActivity_chose);
		chooser.findViewById(R.id.chose_market).performClick();
		// The market choice leads on to the login screen, already filled in with the trial
		// account.
		Activity login = Host.follow(chooser, 300);
		assertTrue(login instanceof LoginActivity);
		assertEquals("demo_user_a", ((EditText) login.findViewById(R.id.text_user)).getText().toString());
		Activity home = Host.await(login, WebViewActivity.class, 20000);
		assertTrue(home instanceof WebViewActivity);
		// The user id set by the trial account's login.
		assertEquals("2002", AppContext.getInstance().getUserId_2());
	}

	private static void awaitToast(String text) throws Exception {
		// Polls until the latest toast matches or 10 s pass; the assertion after the loop reports
		// the actual toast on timeout.
		for (long end = System.currentTimeMillis() + 10000; !text.equals(ShadowToast.getTextOfLatestToast())
				&& System.currentTimeMillis() < end; ) {
			Host.idle(100);
			Thread.sleep(20);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}
}
