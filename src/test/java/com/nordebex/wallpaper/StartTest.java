package com.nordebex.wallpaper;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;

import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.controls.LoadMoreRecyclerView;
import com.nordebex.wallpaper.fragment.LocalFragment;
import com.nordebex.wallpaper.fragment.MainFragment;
import com.nordebex.wallpaper.fragment.SearchFragment;
import com.nordebex.wallpaper.library.AsyncTaskForBackground;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.model.Api2Index;
import com.nordebex.wallpaper.model.Api2Init;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start: launcher, splash, index from the stand-in server, main screen with the home feed and the menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@ClassRule
	public static final ExternalResource server = Host.server();

	@Test
	public void launcherOpensTheSplash() throws Exception {
		Activity front = Host.launch();
		assertNotNull(LoveApplication.current());
		assertTrue(front instanceof WelcomeActivity);
		assertTrue(front.findViewById(R.id.image1).isShown());
		// the channel's logo, assets chl/1.png (96 px), in place of the layout's (48 px)
		assertEquals(96, ((BitmapDrawable) ((ImageView) front.findViewById(R.id.image2)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void startReachesTheHomeFeedAndPagesOn() throws Exception {
		MainActivity main = Host.startMain();
		// initApi cached the server's init and index
		assertTrue(Common.getApiFromCache(main, Api2Init.class).device_id > 0);
		assertNotNull(Common.getApiFromCache(main, Api2Index.class).more);
		assertTrue(Host.content(main) instanceof MainFragment);

		LoadMoreRecyclerView feed = Host.find(main, LoadMoreRecyclerView.class);
		int first = feed.getAdapter().getItemCount();
		assertTrue("home feed items: " + first, first > 12);
		feed.scrollToPosition(first - 1);
		Host.settle(main, MainActivity.class, 10000);
		assertEquals(first + 12, feed.getAdapter().getItemCount());
	}

	@Test
	public void splashImagesAreDownloadedOnceWhileUnchanged() throws Exception {
		MainActivity main = Host.startMain();
		// the server's loadimage: one splash, upright and across
		Host.run(main, 10000, a -> AsyncTaskForBackground.getActiveCount() == 0 && Folder.load().list().length == 2);
		assertEquals(2, Folder.load().list().length);
		for (File f : Folder.load().listFiles()) f.setLastModified(1000);
		// the next start keeps them as they are
		main = Host.startMain();
		Host.run(main, 10000, a -> AsyncTaskForBackground.getActiveCount() == 0);
		for (File f : Folder.load().listFiles()) assertEquals(1000, f.lastModified());
	}

	@Test
	public void menuSwapsTheContent() throws Exception {
		// a device's storage: the local list keeps its thumbnails there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Host.startMain();
		Host.clickMenu(main, R.string.menu_search);
		assertTrue(Host.content(main) instanceof SearchFragment);
		Host.clickMenu(main, R.string.menu_local);
		assertTrue(Host.content(main) instanceof LocalFragment);
		// the preinstalled pictures (assets wallpaper/save and include), copied at the first start
		assertEquals(2, Host.find(main, GridView.class).getAdapter().getCount());
		Host.clickMenu(main, R.string.menu_home);
		assertTrue(Host.content(main) instanceof MainFragment);
	}
}
