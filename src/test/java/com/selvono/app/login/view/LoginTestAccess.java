package com.selvono.app.login.view;

import android.app.Activity;

/** LoginTest's login steps for the tests of other screens. */
public final class LoginTestAccess {
	private LoginTestAccess() {
	}

	/** Logs in through the login screen and waits for the home page. */
	public static Activity login(Activity loginScreen, String name, String pwd) throws Exception {
		return LoginTest.login(loginScreen, name, pwd);
	}

	/** Launcher, first-run guide skipped: the login screen. */
	public static Activity loginScreen() throws Exception {
		return LoginTest.loginScreen();
	}

	/** Types the account, ticks the agreement and taps the login button. */
	public static void tapLogin(Activity loginScreen, String name, String pwd) {
		LoginTest.tapLogin(loginScreen, name, pwd);
	}
}
