package com.selvono.app.other;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.app.login.view.LoginActivity;

import org.robolectric.RuntimeEnvironment;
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
		return await(login, WebViewActivity.class, 15000);
	}

	/**
	 * Taps a view as a user does after a pause: the screens drop a second tap within 800 ms of
	 * wall-clock time (CommonUtils.isFastDoubleClick), so this waits that long first.
	 */
	static void tap(Activity a, int id) throws InterruptedException {
		Thread.sleep(850);
		a.findViewById(id).performClick();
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

	/** Starts each activity the app asks for until one of the given class is shown (or the time is up). */
	static Activity await(Activity current, Class<?> cls, long millis) throws Exception {
		final Activity[] cur = { current };
		until(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				try {
					cur[0] = Host.start(next);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			return cls.isInstance(cur[0]);
		}, millis);
		return cur[0];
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
