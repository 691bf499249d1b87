package com.selvono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a run under Robolectric: starts the launcher activity as the launcher does,
 * grants the permissions a user grants, runs the main looper on, follows the activities that the
 * app starts, reads the texts a screen shows and saves a picture of it.
 */
public final class Host {
	private Host() {
	}

	/** Grants every permission the manifest asks for, as a user tapping "allow" does. */
	public static void grantAll() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null) {
			shadowOf(app).grantPermissions(info.requestedPermissions);
		}
	}

	/** Starts the launcher activity of the manifest. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	/** Builds, creates, starts and resumes the activity that the intent names, as the system does. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		return controller.setup().get();
	}

	/** Runs the main looper on for the given time. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs the main looper on, step by step, and starts each activity that the current one asks
	 * for, until no new one is asked for within the given time. Returns the last screen.
	 */
	public static Activity follow(Activity current, long millis) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long waited = 0;
		while (waited < millis) {
			idle(100);
			waited += 100;
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				current = start(next);
				waited = 0;
			}
		}
		return current;
	}

	/** The texts and hints of the visible text views of the screen, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			if (tv.getText().length() > 0) {
				out.add(tv.getText().toString());
			} else if (tv.getHint() != null && tv.getHint().length() > 0) {
				out.add("[" + tv.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Lays the screen out at a phone's size and saves it as target/screens/name.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = 720, h = 1280;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The texts of the visible text views inside one view (a list row, say), in layout order. */
	public static List<String> textsOf(View view) {
		List<String> out = new ArrayList<>();
		if (view != null) {
			collect(view, out);
		}
		return out;
	}

	/**
	 * Like follow, for work on other threads (network): runs the main looper on in real time, with short sleeps,
	 * starting each activity asked for, until the screen is of the given class or realMillis have passed.
	 */
	public static Activity await(Activity current, Class<?> screen, long realMillis) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + realMillis;
		while (!screen.isInstance(current) && System.currentTimeMillis() < end) {
			idle(100);
			Thread.sleep(20);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				current = start(next);
			}
		}
		return current;
	}

	/**
	 * A new process for the next test, as a phone gives after the app is closed: Robolectric makes a new
	 * application and storage for each test but keeps the app's static singletons, which would still hold the
	 * last test's preferences, files, databases, screens and event subscribers. Call it first in @Before.
	 */
	public static void freshProcess() {
		String[][] singletons = {
				{"com.selvono.data.PreferenceUtils", "instance"}, {"com.selvono.net.FilePathUtils", "instance"},
				{"com.selvono.data.db.DbOpenHelper", "instance"}, {"com.selvono.utils.AppManager", "instance"},
				{"com.selvono.im.db.DBManager", "mInstance"}, {"com.selvono.im.db.ImSQLiteOpenHelper", "mInstance"},
				{"com.selvono.im.manager.UserManager", "userManager"}, {"com.selvono.im.manager.MessageManager", "messageManager"},
				{"com.selvono.im.manager.GroupManager", "groupManager"}, {"com.selvono.im.manager.NoticeManager", "noticeManager"},
				{"com.selvono.app.main.utils.FunctionManager", "mInstance"}, {"de.greenrobot.event.EventBus", "defaultInstance"},
				{"com.selvono.data.db.WebCacheDao", "bao"}};
		for (String[] s : singletons) {
			try {
				java.lang.reflect.Field f = Class.forName(s[0]).getDeclaredField(s[1]);
				f.setAccessible(true);
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(s[0] + "." + s[1], e);
			}
		}
		com.selvono.data.DataCache.getInstance().clear();
		com.selvono.utils.PubConstant.isADstatus = "ENABLE";
		com.selvono.utils.PubConstant.isOpenUrl = false;
		com.selvono.utils.PubConstant.imageAddress = "";
		com.selvono.utils.PubConstant.adVerUrl = "";
		com.selvono.utils.PubConstant.isShowAD = false;
	}

	/**
	 * From the launcher through the guide and the login screen (LoginActivity and its presenter) as
	 * the given user (or through the saved user's automatic login, when the test logged in before),
	 * on until the home page shows; the session, the module tables and the home
	 * package are then filled as the app fills them.
	 */
	public static Activity login(String name, String password) throws Exception {
		grantAll();
		Activity screen = follow(launch(), 3000);
		if (screen.findViewById(com.panda.safe.R.id.eam_guide_out) != null) {
			screen.findViewById(com.panda.safe.R.id.eam_guide_out).performClick();
			screen = follow(screen, 1000);
		}
		if (screen.findViewById(com.panda.safe.R.id.login_btn) != null) {
			((TextView) screen.findViewById(com.panda.safe.R.id.text_user)).setText(name);
			((TextView) screen.findViewById(com.panda.safe.R.id.text_pwd)).setText(password);
			((android.widget.CheckBox) screen.findViewById(com.panda.safe.R.id.cb_register)).setChecked(true);
			screen.findViewById(com.panda.safe.R.id.login_btn).performClick();
		}
		for (int i = 0; i < 100 && !(screen instanceof com.selvono.app.other.WebViewActivity); i++) {
			Thread.sleep(50);
			screen = follow(screen, 300);
		}
		return screen;
	}

	/** The shown row of a list or grid that holds the given text, or null. */
	public static View row(android.widget.AbsListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (textsOf(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Taps the row of a list or grid that holds the given text, scrolled into view; fails when no row shows it. */
	public static void tapRow(android.widget.AbsListView list, String text) {
		idle(100);
		for (int p = 0; p < list.getCount() && row(list, text) == null; p++) {
			list.setSelection(p); // scrolls, as a finger would, until the row shows
			idle(50);
		}
		View row = row(list, text);
		if (row == null) {
			throw new AssertionError("no row " + text + " in " + textsOf(list));
		}
		int pos = list.getFirstVisiblePosition() + list.indexOfChild(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		idle(100);
	}

	/** The request a WebView makes for a picture of the page. */
	public static android.webkit.WebResourceRequest pictureRequest(final String url) {
		return new android.webkit.WebResourceRequest() {
			public android.net.Uri getUrl() {
				return android.net.Uri.parse(url);
			}

			public boolean isForMainFrame() {
				return false;
			}

			public boolean isRedirect() {
				return false;
			}

			public boolean hasGesture() {
				return false;
			}

			public String getMethod() {
				return "GET";
			}

			public java.util.Map<String, String> getRequestHeaders() {
				return java.util.Collections.singletonMap("Accept", "image/webp,*/*;q=0.8");
			}
		};
	}
}
