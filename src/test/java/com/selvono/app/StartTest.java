/*
 * Runs against the stub server, started once for the class and stopped after it. The first test
 * follows the launcher to the guide, taps its skip view, and checks the login screen: an empty
 * user field, a password field and an enabled login button. The second test checks that each
 * listed screen is marked exported, as read through the package manager.
 */
package com.selvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.app.other.GuideActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The app starts from its launcher: first run shows the guide, and skipping it shows the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Test
	public void freshInstallShowsGuideThenLoginWithItsFields() throws Exception {
		Host.grantAll();
		Activity screen = Host.follow(Host.launch(), 3000);
		assertTrue(screen instanceof GuideActivity);
		// The skip view is the only tap between the two screens, and follow is called again from
		// the guide to reach the screen it opens.
		screen.findViewById(R.id.eam_guide_out).performClick();
		screen = Host.follow(screen, 1000);
		assertTrue(screen instanceof LoginActivity);
		EditText user = screen.findViewById(R.id.text_user);
		EditText pwd = screen.findViewById(R.id.text_pwd);
		// On a fresh install no account is remembered, so the user field starts empty; LoginTest
		// shows it filled after a login.
		assertEquals("", user.getText().toString());
		assertNotNull(pwd);
		assertTrue(((Button) screen.findViewById(R.id.login_btn)).isEnabled());
	}

	@Test
	public void screensNothingStartsAreExportedForTheHost() throws Exception {
		String[] screens = { "app.main.view.MainFragmentActivity", "im.other.IMMainFragmentActivity", "app.main.view.MainActivity",
				"app.other.New_BuiltActivity", "app.other.ExperienceActivity", "im.activity.KeyguardActivity", "app.other.SoftInfoActivity",
				"app.other.OpinionOneActivity", "app.other.SelectRoleActivity", "app.other.restartActivity", "app.other.webview_test" };
		for (String s : screens) {
			// The names are relative to com.selvono, but the component's package is the
			// application id com.panda.safe.
			android.content.ComponentName c = new android.content.ComponentName("com.panda.safe", "com.selvono." + s);
			// getActivityInfo throws NameNotFoundException for an activity that is not declared,
			// which fails the test through throws Exception. Passing s as the message names the
			// screen that is not exported.
			assertTrue(s, org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(c, 0).exported);
		}
	}
}
