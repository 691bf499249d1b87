package com.selvono.app.other;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.panda.safe.R;
import com.selvono.Host;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The user's side of the map screens under Robolectric: logs in as the app's user does, waits for
 * the network and the location service, finds the markers a map shows and taps them (or the map)
 * with the finger, as a user sees and touches them.
 */
final class MapUser {
	private MapUser() {
	}

	/**
	 * From the launcher through the guide and a password login to the home page, as on a device
	 * where nobody has logged in yet.
	 */
	static WebViewActivity login(String name) throws Exception {
		com.selvono.data.PreferenceUtils.getInstance().clear();
		Host.grantAll();
		Activity screen = Host.follow(Host.launch(), 3000);
		boolean typed = false;
		for (int i = 0; i < 100 && !(screen instanceof WebViewActivity); i++) {
			if (screen.findViewById(R.id.eam_guide_out) != null) {
				screen.findViewById(R.id.eam_guide_out).performClick();
			} else if (screen.findViewById(R.id.text_user) != null && !typed) {
				typed = true;
				((EditText) screen.findViewById(R.id.text_user)).setText(name);
				((EditText) screen.findViewById(R.id.text_pwd)).setText("123456");
				android.widget.CheckBox agree = screen.findViewById(R.id.cb_register);
				if (!agree.isChecked()) {
					agree.performClick();
				}
				screen.findViewById(R.id.login_btn).performClick();
			}
			Thread.sleep(50);
			screen = Host.follow(screen, 300);
		}
		if (!(screen instanceof WebViewActivity)) {
			throw new AssertionError("login as " + name + " stopped at " + screen + " " + Host.texts(screen) + " "
					+ org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
		return (WebViewActivity) screen;
	}

	/**
	 * The work bench's module packages (customerMap, customer, signRecord, ...) unpacked as the main
	 * screen unpacks them when it starts.
	 */
	static void modules() throws Exception {
		Activity main = open(com.selvono.app.main.view.MainFragmentActivity.class);
		final File page = new File(com.selvono.net.FilePathUtils.getInstance().getDefaultUnzipFile(), "signRecord/index.html");
		await(() -> page.exists());
		main.finish();
		Host.idle(100);
	}

	/** Starts a screen through its manifest entry, as the module rules start it. */
	static Activity open(Class<? extends Activity> screen) throws Exception {
		Activity a = Host.start(new Intent(RuntimeEnvironment.getApplication(), screen));
		Host.idle(100);
		return a;
	}

	/** The next screen the app asked for, started; null when none. */
	static Activity next() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : Host.start(next);
	}

	/** Waits (bounded) for background network work and main-thread answers until it holds. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			Host.idle(50);
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Calls kndfunc.method(args) as a page's script does. */
	static void page(Activity web, String method, String... args) throws Exception {
		Object bridge = shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("kndfunc");
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = bridge.getClass().getMethod(method, types);
		m.invoke(bridge, (Object[]) args);
		Host.idle(100);
	}

	/** What a page last heard from the bridge. */
	static String heard(Activity web) {
		return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** The markers on the map, in the order they were added. */
	static List<Marker> markers(MapView view) throws Exception {
		Field f = AMap.class.getDeclaredField("overlays");
		f.setAccessible(true);
		List<Marker> out = new ArrayList<Marker>();
		for (Object o : (List<?>) f.get(view.getMap())) {
			if (o instanceof Marker) {
				out.add((Marker) o);
			}
		}
		return out;
	}

	/** The sizes of the customer groups that the map's count bubbles stand for, sorted. */
	static List<Integer> bubbles(MapView view) throws Exception {
		List<Integer> out = new ArrayList<Integer>();
		for (Marker m : markers(view)) {
			if (m.getObject() instanceof List) {
				out.add(((List<?>) m.getObject()).size());
			}
		}
		java.util.Collections.sort(out);
		return out;
	}

	/** Puts a finger down on the marker and lifts it. */
	static void tap(MapView view, Marker marker) throws Exception {
		layout(view);
		Method sx = AMap.class.getDeclaredMethod("screenX", LatLng.class);
		Method sy = AMap.class.getDeclaredMethod("screenY", LatLng.class);
		sx.setAccessible(true);
		sy.setAccessible(true);
		LatLng p = marker.getOptions().getPosition();
		touch(view, (Float) sx.invoke(view.getMap(), p), (Float) sy.invoke(view.getMap(), p) - 3, 0, 0);
	}

	/** Puts a finger down at (x, y), moves it by (dx, dy) and lifts it: a tap when both are 0. */
	static void touch(View view, float x, float y, float dx, float dy) {
		layout(view);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (dx != 0 || dy != 0) {
			for (int i = 1; i <= 4; i++) {
				view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
			}
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		Host.idle(100);
	}

	private static void layout(View view) {
		if (view.getWidth() == 0) {
			View root = view.getRootView();
			root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 720, 1280);
		}
	}

	/** Installs an app of that package name, as its user did. */
	static void install(String name) {
		PackageInfo p = new PackageInfo();
		p.packageName = name;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = name;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	/** GCJ-02 to BD-09, the published conversion the Baidu app expects. */
	static double[] baidu(double lat, double lon) {
		double xPi = Math.PI * 3000.0 / 180.0;
		double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * xPi);
		double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * xPi);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}
}
