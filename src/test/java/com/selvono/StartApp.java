package com.selvono;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.StubServer;

/**
 * The README's start: runs the app from its manifest's application and launcher activity, as a
 * phone would, against the stub server (stubs/server), and shows the screen it reaches (its name and texts, and a PNG under target/screens/).
 * Not a test of its own: run by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Test
	public void start() throws Exception {
		Host.grantAll();
		Activity screen = Host.follow(Host.launch(), 4000);
		File png = Host.screenshot(screen, screen.getClass().getSimpleName());
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : Host.texts(screen)) {
			System.out.println("  " + text);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
