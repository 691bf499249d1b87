/*
 * Robolectric tests that bring up the app's alert screen in three ways: a push sent after another
 * phone registers the same account, a device check run when a screen comes back to the front, and
 * pushed notices or intents built by hand. A stub server is started once for the class, and each
 * test gets a fresh process and a reset server. pushConnected, otherPhoneLogsIn and awaitStarted
 * let a test wait in real time for network traffic while still running the main looper. dialogText
 * reads the latest dialog, so the assertions check what the user would see rather than internal
 * fields.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.app.login.view.LoginTestAccess;
import com.selvono.data.PreferenceUtils;
import com.selvono.im.activity.AddressBookActivity;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.net.FilePathUtils;
import com.selvono.receiver.PushMsgReceiver;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** System dialogs from pushes and the device check: forced logout, device wipe, notices, updates. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/**
	 * Both resets run before every test, so no test starts with state from an earlier one.
	 */
	@Before
	public void fresh() {
		Host.freshProcess();
		StubServer.reset();
	}

	@Test
	public void loginOnAnotherPhoneLogsThisOneOutWithTheDialog() throws Exception {
		Activity login = LoginTestAccess.loginScreen();
		assertTrue(LoginTestAccess.login(login, "zhangsan", "123456") instanceof WebViewActivity);
		// The other phone registers only once this phone's push client is connected, so the forced
		// logout happens while this phone is listening.
		pushConnected();
		otherPhoneLogsIn("zhangsan");
		// The push and the screen it starts arrive asynchronously, so this waits up to 20 s of
		// real time.
		Activity alert = Host.await(login, AlertDialogActivity.class, 20000);
		assertTrue(alert instanceof AlertDialogActivity);
		assertTrue(dialogText().contains(alert.getString(R.string.abnormal_login_quit)));
		// the saved password is cleared on the login screen still open behind
		assertEquals("", ((EditText) login.findViewById(R.id.text_pwd)).getText().toString());
		// The stored password is cleared as well as the field.
		assertEquals("", PreferenceUtils.getInstance().getString("save_pwd", ""));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_ok).performClick();
		Activity again = Host.await(alert, LoginActivity.class, 5000);
		assertTrue(again instanceof LoginActivity);
		assertEquals("zhangsan", ((EditText) again.findViewById(R.id.text_user)).getText().toString());
		assertEquals("", ((EditText) again.findViewById(R.id.text_pwd)).getText().toString());
	}

	@Test
	public void deviceCheckOnReturnFindsTheAccountTakenElsewhere() throws Exception {
		Activity login = LoginTestAccess.loginScreen();
		// Logs in through the rl_we_chat view instead of typing a name and password.
		login.findViewById(R.id.rl_we_chat).performClick();
		assertTrue(Host.await(login, WebViewActivity.class, 20000) instanceof WebViewActivity);
		ActivityController<AddressBookActivity> book = Robolectric.buildActivity(AddressBookActivity.class).setup();
		// back to a screen while the account is still on this phone: nothing to say
		book.pause().stop().restart().start().resume();
		assertNull(awaitStarted(AlertDialogActivity.class, 3000));
		otherPhoneLogsIn("sightseer");
		book.pause().stop().restart().start().resume();
		Intent alert = awaitStarted(AlertDialogActivity.class, 10000);
		// The alert for an account taken elsewhere carries its kind in "uri" and its text in
		// "message".
		assertEquals("dwline", alert.getStringExtra("uri"));
		assertEquals("您的账号已在其他设备登录", alert.getStringExtra("message"));
	}

	@Test
	public void pushedNoticeUpdateAndWipeShowTheirDialogs() throws Exception {
		Host.grantAll();
		Context app = RuntimeEnvironment.getApplication();
		// a notice for a page: a notification that opens the dialog
		PushMsgReceiver.mxmPush(app, new JSONObject().put("type", "URL").put("title", "公告")
				.put("message", "明天全员会议").put("url", "oa_news"), 0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notice is looked up by the notification id the receiver posts it under, and its
		// saved content intent is started by hand, as a tap would.
		Notification notice = shadowOf(nm).getNotification(254);
		Activity alert = Host.start(shadowOf(notice.contentIntent).getSavedIntent());
		assertTrue(dialogText().contains("公告") && dialogText().contains("明天全员会议"));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_ok).performClick();
		assertTrue(alert.isFinishing());

		// a forced update: title and message in their places, no way round it, OK fetches the given file
		alert = Host.start(new Intent(app, AlertDialogActivity.class).putExtra("uri", "upgrade_1")
				.putExtra("title", "版本更新").putExtra("message", "请安装 1.1")
				.putExtra("value", "https://www.service-host.example/mxm/uf/app/office-1.0.apk"));
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("版本更新", ((TextView) dialog.findViewById(R.id.dialog_tips_title)).getText().toString());
		assertEquals("请安装 1.1", ((TextView) dialog.findViewById(R.id.dialog_tips_message)).getText().toString());
		// A forced update hides the cancel button.
		assertFalse(dialog.findViewById(R.id.dialog_tips_cancel).getVisibility() == View.VISIBLE);
		dialog.findViewById(R.id.dialog_tips_ok).performClick();
		assertTrue(alert.isFinishing());
		// A null screen accepts any started intent, since the install request is an ACTION_VIEW
		// for the downloaded file, not a named screen.
		Intent install = awaitStarted(null, 10000);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertTrue(install.getData().getPath().endsWith(".apk"));

		// the device wiped by the administrator: OK removes the app's files and returns to login
		File kept = new File(FilePathUtils.getDefaultLogPath(), "kept.txt");
		assertTrue(kept.createNewFile());
		alert = Host.start(new Intent(app, AlertDialogActivity.class).putExtra("uri", "clearDevice")
				.putExtra("title", "提示").putExtra("message", "本设备已停用").putExtra("isLogout", true));
		assertTrue(dialogText().contains("本设备已停用"));
		// Not cancelable, so back cannot dismiss the wipe notice.
		assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_ok).performClick();
		assertTrue(awaitStarted(LoginActivity.class, 5000) != null);
		// The files may be deleted after the login screen is requested, so this polls up to 100 ×
		// 20 ms = 2 s.
		for (int i = 0; i < 100 && kept.exists(); i++) {
			Thread.sleep(20);
		}
		assertFalse(kept.exists());
	}

	/** Waits until the app's push client has connected to the broker after the login. */
	private static void pushConnected() throws Exception {
		// Reads the private mqttClient field of the MsgSyncCenter singleton through reflection.
		java.lang.reflect.Field f = MsgSyncCenter.class.getDeclaredField("mqttClient");
		f.setAccessible(true);
		// If the client never connects, the method simply returns after 10 s and the later asserts
		// decide the outcome.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			org.eclipse.paho.client.mqttv3.MqttAsyncClient c = (org.eclipse.paho.client.mqttv3.MqttAsyncClient) f.get(MsgSyncCenter.getInstance(null));
			if (c != null && c.isConnected()) {
				// The short sleep gives the subscriptions time to reach the broker.
				Thread.sleep(200); // its subscriptions go out right after the connect
				return;
			}
			Host.idle(100);
			Thread.sleep(20);
		}
	}

	/** The other phone: its device registration for the account, as the app sends it. */
	private static void otherPhoneLogsIn(String login) throws Exception {
		URL url = new URL("http://" + System.getProperty("stubserver.host", "127.0.0.1") + ":"
				+ Integer.getInteger("stubserver.http.port", 80) + "/mxm/api/v1/device/register");
		// Proxy.NO_PROXY makes the request go straight to the stub server even if a proxy is
		// configured.
		HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			// The same form fields the app sends, but with token and imei "other-phone", so the
			// server sees a second device for the login.
			out.write(("login=" + login + "&token=other-phone&imei=other-phone&plat=android&ver=1.0")
					.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the whole response waits until the server has handled the registration.
		try (InputStream in = c.getInputStream()) {
			in.readAllBytes();
		}
	}

	/** Waits (running the main looper) for the app to ask for a screen of the class (any screen for null). */
	private static Intent awaitStarted(Class<?> screen, long realMillis) throws Exception {
		// The limit is wall-clock time, because the awaited push or network answer comes from real
		// threads.
		long end = System.currentTimeMillis() + realMillis;
		while (System.currentTimeMillis() < end) {
			Host.idle(100);
			Thread.sleep(20);
			Intent next;
			// Every queued intent is drained; non-matching ones are dropped, so a later call will
			// not see them again.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				// An intent with no component never matches a named screen and is only accepted
				// when screen is null.
				if (screen == null || (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName()))) {
					return next;
				}
			}
		}
		return null;
	}

	private static String dialogText() {
		StringBuilder sb = new StringBuilder();
		// Text from the whole dialog view tree is joined, so a contains check can match the title
		// and message together.
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/**
	 * Depth first: each TextView adds its text and a newline, then any children of a ViewGroup are
	 * visited in order.
	 */
	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
		}
	}
}
