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
 * The start command (README): starts the app from its launcher with the stand-in server up, prints the settled main
 * screen's text and writes target/start.png. Not a *Test: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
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
