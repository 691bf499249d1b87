/*
 * Drives the login screen's register and forgot-password links, the countdown of the SMS code
 * button and the visitor role picker against the stub server. Each test resets the server first.
 * After a get-code tap, the test waits for the request to go out and then reads the code the
 * server issued from StubServer.lastSmsCode, so the right code can be typed and a different one
 * used to provoke a refusal. Register and recovery both end on ResetPwdActivity, which is told
 * apart by its set_pwd or reset_pwd text.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.app.login.view.LoginActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Registering and recovering a password from the login screen's links, with the stub server's SMS codes. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void reset() {
		// Runs before every test, so each one starts against a freshly reset stub server.
		StubServer.reset();
	}

	/** Phone, SMS code, agreement, password; the new number then logs in. */
	@Test
	public void registerNewPhoneThenLogIn() throws Exception {
		Activity login = Flow.loginScreen();
		login.findViewById(R.id.tx_register).performClick();
		Activity reg = Host.await(login, RegisterLoginActivity.class, 2000);
		String phone = "13700000009";
		Flow.type(reg, R.id.edit_phone, phone);
		Flow.tap(reg, R.id.tv_get_code);
		TextView getCode = reg.findViewById(R.id.tv_get_code);
		// Waiting for the button text to end in the resend string shows the code request has been
		// made, so lastSmsCode can be read next.
		assertTrue(Flow.until(() -> getCode.getText().toString().endsWith(reg.getString(R.string.resend)), 5000));
		String code = StubServer.lastSmsCode(phone);
		// a wrong code is refused by the server
		Flow.type(reg, R.id.edit_code, code.equals("000000") ? "111111" : "000000");
		((CheckBox) reg.findViewById(R.id.cb_register)).setChecked(true);
		// Submits the deliberately wrong code typed above, with the agreement already ticked.
		// Choosing 111111 only when the real code is 000000 keeps the typed code always different
		// from the real one.
		Flow.tap(reg, R.id.btn_next);
		assertTrue(Flow.until(() -> String.valueOf(Flow.toast()).contains("验证码错误"), 5000));
		Flow.type(reg, R.id.edit_code, code);
		Flow.tap(reg, R.id.btn_next);
		// The right code leads to the password screen, which shows its set_pwd text here and
		// reset_pwd in the recovery flow.
		Activity pwd = Host.await(reg, ResetPwdActivity.class, 5000);
		assertTrue(Host.texts(pwd).contains(pwd.getString(R.string.set_pwd)));
		Flow.type(pwd, R.id.edit_new_pwd, "abc123");
		// A confirmation that differs by one character is refused locally with
		// change_pwd_not_match.
		Flow.type(pwd, R.id.confirm_edit_new_pwd, "abc124");
		pwd.findViewById(R.id.tv_commit).performClick();
		assertEquals(pwd.getString(R.string.change_pwd_not_match), Flow.toast());
		Flow.type(pwd, R.id.confirm_edit_new_pwd, "abc123");
		pwd.findViewById(R.id.tv_commit).performClick();
		assertTrue(Flow.toastSays("密码设置成功", 5000));
		// On success the password screen finishes and hands the new number back to the login
		// screen's user field.
		assertTrue(pwd.isFinishing());
		// the login screen got the new account's name and password
		assertEquals(phone, ((EditText) login.findViewById(R.id.text_user)).getText().toString());
		assertTrue(Flow.login(login, phone, "abc123") instanceof WebViewActivity);
	}

	/** A number that already has an account is refused after its code is checked. */
	@Test
	public void registeredPhoneIsRefused() throws Exception {
		// Opened directly, without the login screen, since this test only needs the registration
		// form.
		Activity reg = Host.start(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), RegisterLoginActivity.class));
		String phone = "13800000001";
		Flow.type(reg, R.id.edit_phone, phone);
		Flow.tap(reg, R.id.tv_get_code);
		// This test polls the server for a non-empty code for the number, instead of waiting for
		// the button's resend text.
		assertTrue(Flow.until(() -> StubServer.lastSmsCode(phone) != null && !StubServer.lastSmsCode(phone).isEmpty(), 5000));
		Flow.type(reg, R.id.edit_code, StubServer.lastSmsCode(phone));
		((CheckBox) reg.findViewById(R.id.cb_register)).setChecked(true);
		Flow.tap(reg, R.id.btn_next);
		assertTrue(Flow.toastSays("该手机号码已经注册", 5000));
		// The refused number leaves the form open.
		assertTrue(!reg.isFinishing());
		// the title bar lies below the status bar, and its 返回 leaves
		int[] at = new int[2];
		reg.findViewById(R.id.actionbar).getLocationInWindow(at);
		// The title bar's top, in window pixels, must be at least the platform's status_bar_height
		// dimension, so it is not drawn under the status bar.
		assertTrue(at[1] >= reg.getResources().getDimensionPixelSize(reg.getResources().getIdentifier("status_bar_height", "dimen", "android")));
		reg.findViewById(R.id.actionbar_btn_back).performClick();
		assertTrue(reg.isFinishing());
	}

	/** The code button counts down from 59 and, when its minute is over, offers a new code again. */
	@Test
	public void codeButtonComesBackAfterItsMinute() throws Exception {
		Activity reg = Host.start(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), RegisterLoginActivity.class));
		TextView getCode = reg.findViewById(R.id.tv_get_code);
		// A seven-digit number is refused by the screen itself, with please_input_11_bit_phone,
		// before any request.
		Flow.type(reg, R.id.edit_phone, "1370000");
		Flow.tap(reg, R.id.tv_get_code);
		assertEquals(reg.getString(R.string.please_input_11_bit_phone), Flow.toast());
		Flow.type(reg, R.id.edit_phone, "13700000008");
		Flow.tap(reg, R.id.tv_get_code);
		assertTrue(Flow.until(() -> getCode.getText().toString().endsWith(reg.getString(R.string.resend)), 5000));
		// Advances the clock 61 s, past the 59-second countdown, so the button must show get_code
		// again.
		Host.idle(61000);
		assertEquals(reg.getString(R.string.get_code), getCode.getText().toString());
		Flow.tap(reg, R.id.tv_get_code);
		assertTrue(Flow.until(() -> getCode.getText().toString().endsWith(reg.getString(R.string.resend)), 5000));
	}

	/** A forgotten password is reset by SMS code; the new one logs in. */
	@Test
	public void recoverForgottenPassword() throws Exception {
		Activity login = Flow.loginScreen();
		login.findViewById(R.id.forgot_password_tv).performClick();
		Activity back = Host.await(login, GetBackPwdActivity.class, 2000);
		String phone = "13800000002";
		// Next with an empty phone field is refused with please_input_phone.
		Flow.tap(back, R.id.btn_next);
		assertEquals(back.getString(R.string.please_input_phone), Flow.toast());
		Flow.type(back, R.id.edit_phone, phone);
		Flow.tap(back, R.id.tv_get_code);
		assertTrue(Flow.until(() -> StubServer.lastSmsCode(phone) != null && !StubServer.lastSmsCode(phone).isEmpty(), 5000));
		Flow.type(back, R.id.edit_code, StubServer.lastSmsCode(phone));
		Flow.tap(back, R.id.btn_next);
		Activity pwd = Host.await(back, ResetPwdActivity.class, 5000);
		assertTrue(Host.texts(pwd).contains(pwd.getString(R.string.reset_pwd)));
		// Five characters fall short of the six-character minimum in the toast.
		Flow.type(pwd, R.id.edit_new_pwd, "12345");
		Flow.type(pwd, R.id.confirm_edit_new_pwd, "12345");
		pwd.findViewById(R.id.tv_commit).performClick();
		assertEquals("密码长度为6到20位", Flow.toast());
		// The new-password field holds a space that the confirmation lacks. Setting still
		// succeeds, and the login field receives newpass1, so the space is not counted.
		Flow.type(pwd, R.id.edit_new_pwd, "new pass1");
		Flow.type(pwd, R.id.confirm_edit_new_pwd, "newpass1");
		pwd.findViewById(R.id.tv_commit).performClick();
		assertTrue(Flow.toastSays("密码设置成功", 5000));
		assertEquals("newpass1", ((EditText) login.findViewById(R.id.text_pwd)).getText().toString());
		// The recovered account logs in by its account name with the new password.
		assertTrue(Flow.login(login, "lisi", "newpass1") instanceof WebViewActivity);
	}

	/** A visitor picks a role (none picked is refused) and goes on to the home page with it. */
	@Test
	public void visitorChoosesRole() throws Exception {
		Activity login = Flow.loginScreen();
		Activity role = Host.start(new android.content.Intent(login, SelectRoleActivity.class));
		Flow.tap(role, R.id.btn_vistor_login);
		assertEquals(role.getString(R.string.please_select_role), Flow.toast());
		android.widget.ListView lv = role.findViewById(R.id.listview);
		assertEquals(2, lv.getAdapter().getCount());
		// Picks list position 1 with id 1; the role id that ends up stored is 2.
		lv.performItemClick(null, 1, 1);
		Flow.tap(role, R.id.btn_vistor_login);
		Activity home = Host.await(role, WebViewActivity.class, 2000);
		assertEquals(2, com.selvono.AppContext.getInstance().roleID);
		// The visitor lands on the home page's index.html.
		assertTrue(home.getIntent().getStringExtra("htmlPath").endsWith("/package/home/index.html"));
	}
}
