package com.nordebex.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;

import com.nordebex.wallpaper.activity.ListActivity;
import com.nordebex.wallpaper.bitmap.BitmapLruCache;
import com.nordebex.wallpaper.controls.FragmentPagerAdapter;
import com.nordebex.wallpaper.library.AsyncTaskForBackground;
import com.nordebex.wallpaper.library.AsyncTaskForHttpImage;
import com.nordebex.wallpaper.library.AsyncTaskForHttpUrl;
import com.nordebex.wallpaper.library.AsyncTaskForLocalImage;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.LoveCookie;
import com.nordebex.wallpaper.model.Api2List;
import com.nordebex.wallpaper.oauth.OAuth;

import org.apache.http.cookie.Cookie;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules of the library classes that the jobs rest on: the task pools, the image cache, the session cookies, uploads, the pager. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@ClassRule
	public static final ExternalResource server = Host.server();

	@Test
	public void lastReleaseWaitsForRunningTasks() throws Exception {
		LoveApplication app = LoveApplication.current();
		waitFor(() -> activeTasks() == 0);
		CountDownLatch done = new CountDownLatch(1);
		new AsyncTaskForHttpImage<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return block(done);
			}
		}.execute();
		new AsyncTaskForLocalImage<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return block(done);
			}
		}.execute();
		new AsyncTaskForHttpUrl<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return block(done);
			}
		}.execute();
		new AsyncTaskForBackground<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return block(done);
			}
		}.execute();
		// release() ends the process when the sum of these is 0: each pool must count its running task
		waitFor(() -> activeTasks() == 1111);
		assertEquals(1111, activeTasks());
		app.retain();
		assertEquals(1, app.release());
		// the check repeats every 3 s while tasks run; a screen opened meanwhile holds the process
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		app.retain();
		done.countDown();
		waitFor(() -> activeTasks() == 0);
		assertEquals(0, activeTasks());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
	}

	// the pools' active counts as decimal digits: HttpImage, LocalImage, HttpUrl, Background
	private static int activeTasks() {
		return AsyncTaskForHttpImage.getActiveCount() * 1000 + AsyncTaskForLocalImage.getActiveCount() * 100
				+ AsyncTaskForHttpUrl.getActiveCount() * 10 + AsyncTaskForBackground.getActiveCount();
	}

	private static Void block(CountDownLatch done) {
		try {
			done.await();
		} catch (InterruptedException e) {
		}
		return null;
	}

	@Test
	public void imageLoadingLimits() throws Exception {
		// the splash sizes the download pool for the network: 6 on Wi-Fi, 2 otherwise
		Host.network(ConnectivityManager.TYPE_WIFI);
		Host.launch();
		assertEquals(6, AsyncTaskForHttpImage.getCorePoolSize());
		assertEquals(6, AsyncTaskForHttpImage.getMaximumPoolSize());
		Host.network(ConnectivityManager.TYPE_MOBILE);
		Host.launch();
		assertEquals(2, AsyncTaskForHttpImage.getCorePoolSize());
		assertEquals(2, AsyncTaskForHttpImage.getMaximumPoolSize());

		// the memory cache is bounded in bytes: room for two 100x100 images keeps the last two
		BitmapLruCache cache = new BitmapLruCache(2 * 100 * 100 * 4);
		for (int i = 0; i < 3; i++) cache.put("a" + i, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		assertNull(cache.get("a0"));
		assertNotNull(cache.get("a1"));
		assertNotNull(cache.get("a2"));
	}

	@Test
	public void savedSessionSignsRequestsUntilLogout() throws Exception {
		// the sign-in page left its session cookie in the WebView; the user JSON was saved
		CookieManager.getInstance().setCookie(Common.mainSite, "sid=abc");
		RuntimeEnvironment.getApplication().getSharedPreferences("oauth.config", 0).edit()
				.putString("oauth", "{\"user_id\":7,\"name\":\"u\"}").commit();
		OAuth.current().refresh();
		assertTrue(OAuth.current().available());
		Cookie sid = LoveCookie.cookieStore().getCookies().get(0);
		assertEquals("sid", sid.getName());
		assertEquals("abc", sid.getValue());

		// a signed-in upload: the progress ends at the whole body's length
		File file = File.createTempFile("upload", ".jpg");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[5000]);
		TreeMap<String, Object> tree = new TreeMap<String, Object>();
		tree.put("image", file);
		tree.put("title", "壁纸");
		long[] seen = {-1, -1};
		HttpEx.post(Common.mainApi + "?a=upload", tree, new Http.OnPostProgress() {
			@Override
			public boolean transferred(long num) {
				seen[1] = num;
				return false;
			}

			@Override
			public void start(long total) {
				seen[0] = total;
			}
		});
		assertTrue("length " + seen[0], seen[0] > 5000);
		assertEquals(seen[0], seen[1]);

		OAuth.current().logout();
		assertNull(LoveCookie.cookieStore());
		assertNull(CookieManager.getInstance().getCookie(Common.mainSite));
	}

	@Test
	public void listTabsReorderedShowTheirOwnPages() throws Exception {
		Activity list = Host.start(new Intent(Host.startMain(), ListActivity.class));
		// a first answer of type hot puts the hot tab first; with no tags the sub-category tab goes
		Api2List als = JsonEx.parse("{\"type\":\"hot\",\"color\":\"quanse\",\"url\":{\"newest\":\"\",\"hot\":\"\"},"
				+ "\"link\":{\"next\":\"\"},\"data\":[],\"colorlist\":[]}", Api2List.class);
		((ListActivity) list).OnJsonParsed("", als);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ViewPager vp = (ViewPager) list.findViewById(R.id.pager);
		FragmentPagerAdapter adapter = (FragmentPagerAdapter) vp.getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("热门", adapter.getPageTitle(0));
		for (int i = adapter.getCount() - 1; i >= 0; i--) {
			vp.setCurrentItem(i, false);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Fragment page = adapter.getItem(i);
			assertSame(page, adapter.getCurrentPrimaryItem());
			assertSame(vp, page.getView().getParent());
			assertEquals("page " + i + " in view", vp.getScrollX(), page.getView().getLeft());
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(25);
	}
}
