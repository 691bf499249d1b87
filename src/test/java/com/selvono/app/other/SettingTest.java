package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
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
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The settings screen, opened by the home page after a login, and the account jobs of its rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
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
		StubServer.reset();
	}

	/** The rows show the account; a changed password logs in and the old one is refused. */
	@Test
	public void changePasswordFromSettings() throws Exception {
		Activity set = Flow.settings("zhangsan", "123456");
		assertTrue(Host.texts(set).contains("v 1.0"));
		assertTrue(Host.texts(set).contains("zhangsan"));
		assertEquals(View.GONE, set.findViewById(R.id.new_iv).getVisibility());
		View version = set.findViewById(R.id.soft_version);
		assertTrue(((android.view.ViewGroup) version.getParent()).getChildAt(0).getRight() <= version.getLeft());
		set.findViewById(R.id.change_pwd_rl).performClick();
		Activity pwd = Host.await(set, ChangePwdActivity.class, 2000);
		Flow.type(pwd, R.id.change_pwd_et_old, "123456");
		Flow.type(pwd, R.id.change_pwd_et_new, "secret77 ");
		Flow.type(pwd, R.id.change_pwd_et_new_confirm, "secret78");
		pwd.findViewById(R.id.change_pwd_btn_submit).performClick();
		assertEquals(pwd.getString(R.string.change_pwd_not_match), Flow.toast());
		Flow.type(pwd, R.id.change_pwd_et_old, "654321");
		Flow.type(pwd, R.id.change_pwd_et_new_confirm, "secret77");
		pwd.findViewById(R.id.change_pwd_btn_submit).performClick();
		assertTrue(Flow.toastSays("原密码不正确", 5000));
		Flow.type(pwd, R.id.change_pwd_et_old, "123456");
		pwd.findViewById(R.id.change_pwd_btn_submit).performClick();
		assertTrue(Flow.toastSays("密码修改成功", 5000));
		Activity login = Host.await(pwd, LoginActivity.class, 3000);
		assertTrue(login instanceof LoginActivity);
		Flow.type(login, R.id.text_user, "zhangsan");
		Flow.type(login, R.id.text_pwd, "123456");
		((android.widget.CheckBox) login.findViewById(R.id.cb_register)).setChecked(true);
		login.findViewById(R.id.login_btn).performClick();
		assertFalse(Host.await(login, WebViewActivity.class, 4000) instanceof WebViewActivity);
		assertTrue(Flow.login(login, "zhangsan", "secret77") instanceof WebViewActivity);
	}

	/** The bound phone of an account that logs in with its number is changed by SMS codes to both numbers. */
	@Test
	public void changeBoundPhone() throws Exception {
		Flow.server("POST", "https://www.app-host.example/xweb/api/v2/pd/customer/save",
				"{\"userSourceType\":2,\"contactNumber\":\"13700000021\",\"plainPassword\":\"abc123\",\"rePlainPassword\":\"abc123\"}");
		Activity set = Flow.settings("13700000021", "abc123");
		assertTrue(Host.texts(set).contains("137****0021"));
		set.findViewById(R.id.about_soft_rl).performClick();
		Activity bind = Host.await(set, BindActivity.class, 2000);
		assertTrue(Host.texts(bind).contains("137****0021"));
		bind.findViewById(R.id.chang_phone).performClick();
		Activity old = Host.await(bind, ChangeMobileActivity.class, 2000);
		old.findViewById(R.id.tv_get_code).performClick();
		assertTrue(Flow.until(() -> !StubServer.lastSmsCode("13700000021").isEmpty(), 5000));
		Flow.type(old, R.id.edit_code, StubServer.lastSmsCode("13700000021"));
		old.findViewById(R.id.chang_phone).performClick();
		Activity nw = Host.await(old, BindNewPhoneActivity.class, 5000);
		Flow.type(nw, R.id.edit_phone, "13700000022");
		Flow.tap(nw, R.id.tv_get_code);
		assertTrue(Flow.until(() -> !StubServer.lastSmsCode("13700000022").isEmpty(), 5000));
		// a wrong code for the new number is refused, and the phone stays
		String code = StubServer.lastSmsCode("13700000022");
		Flow.type(nw, R.id.edit_code, code.equals("000000") ? "111111" : "000000");
		Flow.tap(nw, R.id.btn_next);
		assertTrue(Flow.until(() -> String.valueOf(Flow.toast()).contains("验证码错误"), 5000));
		Flow.type(nw, R.id.edit_code, code);
		Flow.tap(nw, R.id.btn_next);
		Activity after = Host.await(nw, SettingActivity.class, 5000);
		assertTrue(after != set);
		assertTrue(Host.texts(after).contains("137****0022"));
		// the saved login is the new number now: the next start logs in with it
		Flow.freshProcess();
		assertTrue(Host.await(Host.launch(), WebViewActivity.class, 15000) instanceof WebViewActivity);
	}

	/** The version check of an up-to-date app says so and shows no new-version mark, also after the cache is cleared. */
	@Test
	public void versionCheckUpToDate() throws Exception {
		Activity set = Flow.settings("lisi", "123456");
		set.findViewById(R.id.check_update_rl).performClick();
		assertTrue(Flow.toastSays(set.getString(R.string.setting_the_new_version), 5000));
		assertEquals(View.GONE, set.findViewById(R.id.new_iv).getVisibility());
		com.selvono.data.DataCache.getInstance().clear();
		Activity again = Host.start(new android.content.Intent(set, SettingActivity.class));
		assertEquals(View.GONE, again.findViewById(R.id.new_iv).getVisibility());
	}

	/** Logging out asks first, then ends the session and the pushes and shows the login screen, also at the next start. */
	@Test
	public void logOut() throws Exception {
		Activity set = Flow.settings("lisi", "123456");
		assertTrue(Flow.until(SettingTest::pushUp, 5000));
		set.findViewById(R.id.base_exit).performClick();
		Host.idle(100);
		Flow.dialogOk();
		Activity login = Host.await(set, LoginActivity.class, 3000);
		assertTrue(login instanceof LoginActivity);
		assertTrue(Flow.until(() -> !pushUp(), 5000));
		Flow.freshProcess();
		assertTrue(Host.await(Host.launch(), LoginActivity.class, 5000) instanceof LoginActivity);
	}

	/** Logging out while the push's first connect still waits for the broker closes that connection at once. */
	@Test
	public void logOutWhilePushConnects() throws Exception {
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1,
				java.net.InetAddress.getByName(System.getProperty("stubserver.host", "127.0.0.1")))) {
			Activity login = Flow.loginScreen();
			// the push configured as the login screen does, to a broker that accepts and never answers
			String dev = com.selvono.utils.Util.getDevId(login);
			com.selvono.im.manager.IMMsgCenter.initConfig(login, "https://www.app-host.example/mchl/jsse", "test.im-host.example",
					5230, dev, "111111", "tcp://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort(), dev, "YOUR_APP_KEY");
			Activity home = Flow.login(login, "lisi", "123456");
			silent.setSoTimeout(5000);
			java.net.Socket push = silent.accept();
			Activity set = Host.start(new android.content.Intent(home, SettingActivity.class));
			set.findViewById(R.id.base_exit).performClick();
			Host.idle(100);
			Flow.dialogOk();
			assertTrue(Host.await(set, LoginActivity.class, 3000) instanceof LoginActivity);
			push.setSoTimeout(3000);
			push.getInputStream().readAllBytes(); // its CONNECT, then the end of the stream
		}
	}

	/** Whether the app's push connection (MsgSyncCenter's MQTT client) is up. */
	private static boolean pushUp() {
		try {
			java.lang.reflect.Field f = com.selvono.msgsync.MsgSyncCenter.class.getDeclaredField("mqttClient");
			f.setAccessible(true);
			return f.get(com.selvono.msgsync.MsgSyncCenter.getInstance(org.robolectric.RuntimeEnvironment.getApplication())) != null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A cancelled account is refused at its next login. */
	@Test
	public void cancelAccount() throws Exception {
		Activity set = Flow.settings("wangwu", "123456");
		set.findViewById(R.id.rl_cancellation).performClick();
		Host.idle(100);
		Flow.dialogOk();
		Activity login = Host.await(set, LoginActivity.class, 5000);
		assertTrue(login instanceof LoginActivity);
		assertEquals("", com.selvono.data.PreferenceUtils.getInstance().getString("save_name", ""));
		Flow.type(login, R.id.text_user, "wangwu");
		Flow.type(login, R.id.text_pwd, "123456");
		((android.widget.CheckBox) login.findViewById(R.id.cb_register)).setChecked(true);
		login.findViewById(R.id.login_btn).performClick();
		assertFalse(Host.await(login, WebViewActivity.class, 4000) instanceof WebViewActivity);
	}

	/** Feedback needs some content; a ticked problem fills it and is sent. */
	@Test
	public void sendFeedback() throws Exception {
		Activity set = Flow.settings("lisi", "123456");
		set.findViewById(R.id.feedback_rl).performClick();
		Activity fb = Host.await(set, OpinionFeedbackActivity.class, 2000);
		fb.findViewById(R.id.customerSubmit).performClick();
		assertEquals(fb.getString(R.string.feed_back_content), Flow.toast());
		fb.findViewById(R.id.item_one).performClick();
		String label = ((TextView) fb.findViewById(R.id.text_one)).getText().toString();
		assertEquals(label + ",", ((TextView) fb.findViewById(R.id.customerContent)).getText().toString());
		Flow.type(fb, R.id.customerContent_tel, "13912345678");
		fb.findViewById(R.id.customerSubmit).performClick();
		assertTrue(Flow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(org.robolectric.Shadows.shadowOf(done).getMessage().toString().contains(fb.getString(R.string.submit_success)));
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		assertTrue(fb.isFinishing());
		assertTrue(StubServer.lastFeedback().contains("\"phone\":\"13912345678\""));
		// a feedback screen left before its answer shows nothing when the answer comes
		ShadowAlertDialog.reset();
		set.findViewById(R.id.feedback_rl).performClick();
		Activity left = Host.await(set, OpinionFeedbackActivity.class, 2000);
		left.findViewById(R.id.item_two).performClick();
		Flow.type(left, R.id.customerContent_tel, "13900001111");
		left.findViewById(R.id.customerSubmit).performClick();
		left.onBackPressed();
		assertTrue(Flow.until(() -> StubServer.lastFeedback().contains("13900001111"), 5000));
		assertFalse(Flow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000));
	}

	/** The about text and the service contacts come from the server. */
	@Test
	public void aboutAndServiceContacts() throws Exception {
		Activity home = Flow.login(Flow.loginScreen(), "lisi", "123456");
		Activity about = Host.start(new android.content.Intent(home, SoftInfoActivity.class));
		assertTrue(Flow.until(() -> ((TextView) about.findViewById(R.id.des_text)).getText().toString().contains("\n\t工作台"), 5000));
		Activity contacts = Host.start(new android.content.Intent(home, OpinionOneActivity.class));
		TextView phone = contacts.findViewById(R.id.servicePhone);
		assertTrue(Flow.until(() -> phone.getText().toString().equals("0571-88886666"), 5000));
		assertEquals("service@office.example", ((TextView) contacts.findViewById(R.id.serverEmail)).getText().toString());
		contacts.findViewById(R.id.goPhone).performClick();
		android.content.Intent dial = org.robolectric.Shadows.shadowOf(contacts).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0571-88886666", dial.getDataString());
	}

	/** The WeChat account bound to the login is shown; after unbinding its row is gone. */
	@Test
	public void unbindWeChat() throws Exception {
		Activity set = Flow.settings("wangwu", "123456");
		assertEquals(View.VISIBLE, set.findViewById(R.id.associated_account).getVisibility());
		assertTrue(Host.texts(set).contains("王五"));
		set.findViewById(R.id.associated_account).performClick();
		Activity acc = Host.await(set, AssociatedAccountActivity.class, 2000);
		assertEquals("王五", ((TextView) acc.findViewById(R.id.edit_code)).getText().toString());
		acc.findViewById(R.id.bind_phone).performClick();
		Host.idle(100);
		Flow.dialogOk();
		assertTrue(Flow.toastSays("取消绑定成功", 5000));
		assertTrue(acc.isFinishing());
		// back on the settings screen
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(set);
		assertEquals(View.GONE, set.findViewById(R.id.associated_account).getVisibility());
	}
}
