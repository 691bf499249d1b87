package com.selvono.app.other;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.panda.safe.R;
import com.selvono.Host;

import java.lang.reflect.Method;

/**
 * A web page's side of the bridge under Robolectric: logs in as the app's user does, then calls the
 * objects WebViewActivity registered on its WebView as the page's script would, and reads the
 * javascript: URL that the bridge loads back.
 */
final class WebPage {
	private WebPage() {
	}

	/** From the launcher through the guide and a password login as zhangsan to the home page. */
	static WebViewActivity login() throws Exception {
		Host.grantAll();
		Activity screen = Host.follow(Host.launch(), 3000);
		if (screen.findViewById(R.id.eam_guide_out) != null) {
			screen.findViewById(R.id.eam_guide_out).performClick();
			screen = Host.follow(screen, 1000);
		}
		if (screen.findViewById(R.id.text_user) != null) {
			((EditText) screen.findViewById(R.id.text_user)).setText("zhangsan");
			((EditText) screen.findViewById(R.id.text_pwd)).setText("123456");
			((android.widget.CheckBox) screen.findViewById(R.id.cb_register)).setChecked(true);
			screen.findViewById(R.id.login_btn).performClick();
		}
		for (int i = 0; i < 100 && !(screen instanceof WebViewActivity); i++) {
			Thread.sleep(50);
			screen = Host.follow(screen, 300);
		}
		return (WebViewActivity) screen;
	}

	/** Opens another page as the app does, with the given extras (name, value, ...). */
	static WebViewActivity open(Activity from, String... extras) throws Exception {
		Intent intent = new Intent(from, WebViewActivity.class);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		WebViewActivity page = (WebViewActivity) Host.start(intent);
		Host.idle(100);
		return page;
	}

	/** Presses and lets go of the Back key, as the system hands it to the screen. */
	static void back(Activity page) {
		page.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		Host.idle(100);
	}

	static WebView webView(Activity page) {
		return (WebView) page.findViewById(R.id.webview);
	}

	/** What the page last heard: the last URL the WebView was told to load. */
	static String heard(Activity page) {
		return shadowOf(webView(page)).getLastLoadedUrl();
	}

	/** Calls bridge.method(args) as the page's script does, then runs the main looper on. */
	static void call(Activity page, String bridge, String method, String... args) throws Exception {
		send(page, bridge, method, args);
		Host.idle(100);
	}

	/** Calls bridge.method(args) as the page's script does, without running the looper (for calls answered more than once). */
	static void send(Activity page, String bridge, String method, String... args) throws Exception {
		final Object target = shadowOf(webView(page)).getJavascriptInterface(bridge);
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = target.getClass().getMethod(method, types);
		if (m.getAnnotation(android.webkit.JavascriptInterface.class) == null) {
			throw new AssertionError(method + " is not open to pages");
		}
		while (next() != null) {
			// forget what earlier calls started
		}
		m.invoke(target, (Object[]) args);
	}

	/**
	 * Waits (bounded) until the page hears a call that starts with the given text, running the main
	 * looper one task at a time so that no call is passed over; returns the last one heard.
	 */
	static String await(Activity page, String prefix) throws Exception {
		org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
		for (int i = 0; i < 1000; i++) {
			String url = heard(page);
			if (url != null && url.startsWith(prefix)) {
				return url;
			}
			if (!looper.isIdle()) {
				looper.runOneTask();
			} else {
				// let background work go on, and time pass for delayed tasks, running none yet
				Thread.sleep(10);
				org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(10));
			}
		}
		return heard(page);
	}

	/** Runs the main looper on for a while, letting background work end. */
	static void idleFor(long millis) throws Exception {
		for (long t = 0; t < millis; t += 50) {
			Host.idle(50);
			Thread.sleep(10);
		}
	}

	/** The texts the latest dialog shows. */
	static String dialogText() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		collect(d.getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void collect(android.view.View v, StringBuilder b) {
		if (v instanceof android.widget.TextView) {
			b.append(((android.widget.TextView) v).getText()).append('|');
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				collect(((android.view.ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	/** The next activity the app asked the system to start (null when none). */
	static Intent next() {
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The JSON object a call "javascript:fn({...});" (or, quoted, fn('{...}')) hands the page. */
	static org.json.JSONObject arg(String url) throws Exception {
		String inner = url.substring(url.indexOf('(') + 1, url.lastIndexOf(')'));
		if (inner.startsWith("'")) {
			inner = inner.substring(1, inner.length() - 1);
		}
		return new org.json.JSONObject(inner);
	}

	/** Waits (bounded) for the next activity the app starts. */
	static Intent awaitNext() throws Exception {
		for (int i = 0; i < 200; i++) {
			Intent next = next();
			if (next != null) {
				return next;
			}
			idleFor(50);
		}
		return null;
	}
}
