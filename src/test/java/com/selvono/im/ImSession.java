package com.selvono.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.im.manager.IMMsgCenter;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The IM tests' way in: the app's own start and password login, the screens opened by their
 * manifest entries, and the other side of a request played through the stub server's IM API.
 */
public final class ImSession {
	private ImSession() {
	}

	/** Starts the app from its launcher and logs in through the login screen; returns the screen reached. */
	public static Activity login(String user, String password) throws Exception {
		fresh();
		Host.grantAll();
		Activity screen = Host.follow(Host.launch(), 3000);
		if (!(screen instanceof LoginActivity)) {
			screen.findViewById(R.id.eam_guide_out).performClick();
			screen = Host.follow(screen, 1000);
		}
		((EditText) screen.findViewById(R.id.text_user)).setText(user);
		((EditText) screen.findViewById(R.id.text_pwd)).setText(password);
		((CheckBox) screen.findViewById(R.id.cb_register)).setChecked(true);
		screen.findViewById(R.id.login_btn).performClick();
		for (int i = 0; i < 100 && ("".equals(IMMsgCenter.userName) || screen instanceof LoginActivity); i++) {
			screen = Host.follow(screen, 200);
			Thread.sleep(100);
		}
		if (screen instanceof LoginActivity) {
			throw new AssertionError("login did not finish");
		}
		// online as a phone is: the push connection up (its subscription follows at once)
		Object sync = field(Class.forName("com.selvono.msgsync.MsgSyncCenter"), "mInstance").get(null);
		java.lang.reflect.Field push = field(sync.getClass(), "mqttClient");
		await(screen, () -> push.get(sync) != null && ((org.eclipse.paho.client.mqttv3.MqttAsyncClient) push.get(sync)).isConnected());
		Thread.sleep(500);
		return screen;
	}

	/** A condition polled while the main looper runs. */
	public interface Check {
		boolean ok() throws Exception;
	}

	/** Runs the main looper (and lets background requests finish) until the check holds, at most 10 s. */
	public static Activity await(Activity screen, Check check) throws Exception {
		for (int i = 0; i < 100; i++) {
			Host.idle(100);
			if (check.ok()) {
				return screen;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** Opens a screen by its class as the manifest names it. */
	public static Activity open(Class<? extends Activity> cls, Intent intent) throws Exception {
		intent.setClassName(RuntimeEnvironment.getApplication(), cls.getName());
		return Host.start(intent);
	}

	/** The activity the given screen asked for last, started as the system does. */
	public static Activity next(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return next == null ? null : Host.start(next);
	}

	/** Calls the stub server's IM API as another user would (header X-xSimple-User). */
	public static JSONObject im(String asUser, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("stubserver.host", "127.0.0.1")
				+ "/mchl/jsse" + path).openConnection(java.net.Proxy.NO_PROXY);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("X-xSimple-User", asUser);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return new JSONObject(s.hasNext() ? s.next() : "{}");
		}
	}

	/** Starts the activity the screen asked for (for a result or not), as the system does. */
	public static Activity child(Activity parent) throws Exception {
		org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(parent).peekNextStartedActivityForResult();
		Intent next = shadowOf(parent).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("nothing started from " + parent);
		}
		Activity child = Host.start(next);
		if (r != null) {
			requests.put(child, r.intent);
		}
		return child;
	}

	private static final java.util.Map<Activity, Intent> requests = new java.util.WeakHashMap<>();

	/** Hands the finished child's result back to the screen that started it for a result. */
	public static void back(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(requests.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Host.idle(100);
	}

	/** The notice types waiting at the server for a user (the user's pull, as its device would make it). */
	public static String waitingFor(String user) throws Exception {
		return im(user, "/mchl/getMsg", "{}").toString();
	}

	/**
	 * Runs the step as soon as the IM store has queued the arriving message with the text (waits at most 10 s),
	 * while the store's once-a-second write of its queue is held back: as a step taken within that second.
	 */
	@SuppressWarnings("unchecked")
	public static void whileQueued(String text, Check step) throws Exception {
		java.util.Map<?, com.selvono.im.entity.IMMessage> queue = (java.util.Map<?, com.selvono.im.entity.IMMessage>) field(
				Class.forName("com.selvono.im.manager.MessageManager"), "mapInsert").get(
				com.selvono.im.manager.MessageManager.getInstance(RuntimeEnvironment.getApplication()));
		synchronized (queue) {
			for (int i = 0; i < 1000 && queue.values().stream().noneMatch(m -> m.content.toString().contains(text)); i++) {
				Host.idle(10); // the push's wake-up, on the main thread
				queue.wait(5); // the pull's store, on its own
			}
			step.ok();
		}
	}

	/** Taps the positive button of the dialog shown last. */
	public static void confirm() {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);
	}

	/** The text of the toast shown last. */
	public static String toast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Forgets what an earlier test's app left in the app's static singletons (Robolectric gives each
	 * test a new application but keeps the classes): the push connection, the managers holding the
	 * old context and database, the saved preferences object, the IM user.
	 */
	public static void fresh() throws Exception {
		// the app's crash handler chains to the one before it: start the chain at a reporting one
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			System.err.println("uncaught in " + t.getName());
			e.printStackTrace();
		});
		Class<?> sync = Class.forName("com.selvono.msgsync.MsgSyncCenter");
		Object old = field(sync, "mInstance").get(null);
		if (old != null) {
			java.lang.reflect.Method m = sync.getDeclaredMethod("disconnectPush");
			m.setAccessible(true);
			m.invoke(old);
			// the application (made before the test) configured it: it now serves this application
			field(sync, "ct").set(old, RuntimeEnvironment.getApplication());
		}
		Host.freshProcess();
		String[][] singletons = {
				{ "com.selvono.msgsync.EncryptCenter", "mInstance" },
				{ "com.selvono.im.manager.UserManager", "manager", "mapUser" },
				{ "com.selvono.im.manager.GroupManager", "manager", "ct", "mapCache" },
				{ "com.selvono.im.manager.MessageManager", "manager" },
				{ "com.selvono.im.manager.NoticeManager", "manager", "mContext" },
				{ "com.selvono.im.manager.ContactManager", "contactManager" },
				{ "com.selvono.im.manager.IMMsgCenter", "mainContext" } };
		for (String[] c : singletons) {
			for (int i = 1; i < c.length; i++) {
				java.lang.reflect.Field f = field(Class.forName(c[0]), c[i]);
				if (f.get(null) instanceof java.util.Map) {
					((java.util.Map<?, ?>) f.get(null)).clear();
				} else {
					f.set(null, null);
				}
			}
		}
		field(Class.forName("com.selvono.im.manager.MessageManager"), "maxServerId").set(null, -1L);
		IMMsgCenter.userName = "";
		com.selvono.data.DataCache.getInstance().clear();
	}

	private static java.lang.reflect.Field field(Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
