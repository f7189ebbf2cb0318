package com.nordebex.wallpaper;

import android.app.Activity;

import com.nordebex.wallpaper.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stub.server.ContentServer;

/**
 * The start command (README): runs the app in its host as Android starts it, with the stand-in server up:
 * LoveApplication (Robolectric creates it from the manifest), then the launcher activity; turns the main looper until
 * the main screen has settled, prints the visible screen's text and writes target/start.png.
 * Not part of the test run (no *Test name): mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ContentServer server = ContentServer.start();
		try {
			Activity front = Host.settle(Host.launch(), MainActivity.class, 30000);
			System.out.println("== " + front.getClass().getName());
			System.out.println(Host.screenText(front));
			Host.screenshot(front, new File("target/start.png"));
		} finally {
			server.stop();
		}
	}
}
