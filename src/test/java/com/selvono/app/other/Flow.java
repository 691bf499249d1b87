package com.selvono.app.other;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.app.login.view.LoginActivity;

import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Steps the account and settings tests share: reach the login screen, log in, wait for the server. */
final class Flow {
	private Flow() {
	}

	/** The login screen, reached from the launcher through the first-run guide. */
	static Activity loginScreen() throws Exception {
		freshProcess();
		Host.grantAll();
		Activity screen = Host.follow(Host.launch(), 3000);
		if (screen instanceof GuideActivity) {
			screen.findViewById(R.id.eam_guide_out).performClick();
			screen = Host.follow(screen, 1000);
		}
		if (!(screen instanceof LoginActivity)) {
			throw new AssertionError("start reached " + screen.getClass().getName() + " " + Host.texts(screen));
		}
		return screen;
	}

	/**
	 * Each test is a new start of the app, but Robolectric keeps static fields between tests:
	 * drops the singletons that would still hold the previous test's application (its
	 * preferences) and looper, as a new process would.
	 */
	static void freshProcess() throws Exception {
		setStatic(com.selvono.data.PreferenceUtils.class, "instance", null);
		setStatic(WelcomeActivity.class, "mHandler", new android.os.Handler(android.os.Looper.getMainLooper()));
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		java.lang.reflect.Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Types name and password on the login screen, ticks the agreement, taps login; returns the next screen. */
	static Activity login(Activity login, String name, String pwd) throws Exception {
		type(login, R.id.text_user, name);
		type(login, R.id.text_pwd, pwd);
		((CheckBox) login.findViewById(R.id.cb_register)).setChecked(true);
		login.findViewById(R.id.login_btn).performClick();
		return Host.await(login, WebViewActivity.class, 15000);
	}

	/**
	 * Taps a view as a user does after a pause: the screens drop a second tap within 800 ms of
	 * wall-clock time (CommonUtils.isFastDoubleClick), so this waits that long first.
	 */
	static void tap(Activity a, int id) throws InterruptedException {
		Thread.sleep(850);
		a.findViewById(id).performClick();
	}

	/** The object the screen registered on its WebView under this name, as a page's script sees it. */
	static Object bridge(Activity a, String name) {
		android.webkit.WebView web = find(a.getWindow().getDecorView(), android.webkit.WebView.class);
		return shadowOf(web).getJavascriptInterface(name);
	}

	static <T> T find(android.view.View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T t = find(g.getChildAt(i), cls);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Logs in as this account from the launcher and opens Settings as the home page's script does. */
	static Activity settings(String name, String pwd) throws Exception {
		Activity home = login(loginScreen(), name, pwd);
		((com.selvono.access.js.KndFunc) bridge(home, "kndfunc")).showSet("{\"jump\":\"set\"}");
		return Host.await(home, SettingActivity.class, 3000);
	}

	/** Taps the OK button of the DialogTips shown last. */
	static void dialogOk() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		d.findViewById(R.id.dialog_tips_ok).performClick();
		Host.idle(100);
	}

	/** A request to the stub server made directly (test set-up), answering the body. */
	static String server(String method, String url, String json) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		c.setRequestMethod(method);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(json.getBytes("UTF-8"));
		}
		java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String(in.readAllBytes(), "UTF-8");
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Runs the looper (and lets background requests finish) until the condition holds or the time is up. */
	static boolean until(BooleanSupplier cond, long millis) throws InterruptedException {
		long end = System.nanoTime() + millis * 1000000L;
		while (!cond.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			Host.idle(50);
			Thread.sleep(20);
		}
		return true;
	}

	/** The text of the latest toast, once the looper has shown it. */
	static String toast() {
		Host.idle(10);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until a toast with this text is shown. */
	static boolean toastSays(String text, long millis) throws InterruptedException {
		return until(() -> text.equals(ShadowToast.getTextOfLatestToast()), millis);
	}
}
