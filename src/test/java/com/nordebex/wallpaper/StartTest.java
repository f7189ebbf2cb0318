package com.nordebex.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.controls.LoadMoreRecyclerView;
import com.nordebex.wallpaper.fragment.LocalFragment;
import com.nordebex.wallpaper.fragment.MainFragment;
import com.nordebex.wallpaper.fragment.SearchFragment;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.model.Api2Index;
import com.nordebex.wallpaper.model.Api2Init;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import stub.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start: launcher, splash, index from the stand-in server, main screen with the home feed and the menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static ContentServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		server = ContentServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static Activity launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Host.start(launcher);
	}

	static MainActivity startMain() throws Exception {
		Activity front = Host.settle(launch(), MainActivity.class, 30000);
		assertTrue("main screen reached, not " + front, front instanceof MainActivity);
		return (MainActivity) front;
	}

	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v) && v.isShown()) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}

	static void clickMenu(MainActivity main, int title) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.lvNav);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.text1);
			if (text != null && main.getString(title).contentEquals(text.getText())) {
				list.performItemClick(row, i, adapter.getItemId(i));
				Host.settle(main, MainActivity.class, 5000);
				return;
			}
		}
		throw new AssertionError("no menu row " + main.getString(title));
	}

	static Fragment content(MainActivity main) {
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	@Test
	public void launcherOpensTheSplash() throws Exception {
		Activity front = launch();
		assertNotNull(LoveApplication.current());
		assertTrue(front instanceof WelcomeActivity);
		assertTrue(front.findViewById(R.id.image1).isShown());
	}

	@Test
	public void startReachesTheHomeFeedAndPagesOn() throws Exception {
		MainActivity main = startMain();
		// initApi cached the server's init and index
		assertTrue(Common.getApiFromCache(main, Api2Init.class).device_id > 0);
		assertNotNull(Common.getApiFromCache(main, Api2Index.class).more);
		assertTrue(content(main) instanceof MainFragment);

		LoadMoreRecyclerView feed = find(main.getWindow().getDecorView(), LoadMoreRecyclerView.class);
		int first = feed.getAdapter().getItemCount();
		assertTrue("home feed items: " + first, first > 12);
		feed.scrollToPosition(first - 1);
		Host.settle(main, MainActivity.class, 10000);
		assertEquals(first + 12, feed.getAdapter().getItemCount());
	}

	@Test
	public void menuSwapsTheContent() throws Exception {
		MainActivity main = startMain();
		clickMenu(main, R.string.menu_search);
		assertTrue(content(main) instanceof SearchFragment);
		clickMenu(main, R.string.menu_local);
		assertTrue(content(main) instanceof LocalFragment);
		clickMenu(main, R.string.menu_home);
		assertTrue(content(main) instanceof MainFragment);
	}
}
