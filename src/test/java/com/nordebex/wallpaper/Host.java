package com.nordebex.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.activity.PreviewInfoActivity;
import com.nordebex.wallpaper.controls.LoadMoreRecyclerView;
import com.nordebex.wallpaper.controls.UnScrollGridView;
import com.nordebex.wallpaper.fragment.MainCategoryFragment;
import com.nordebex.wallpaper.library.AsyncTaskForHttpImage;
import com.nordebex.wallpaper.library.AsyncTaskForHttpUrl;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.model.Api2Tag;
import com.nordebex.wallpaper.oauth.OAuth;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.server.ContentServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The host's part of a run under Robolectric: starts the activities the app asks Android to start, turns the main looper
 * while the app's background threads work, and reads what the screen shows.
 */
public final class Host {

	private Host() {
	}

	/** The stand-in content server, as a test class's @ClassRule. */
	public static ExternalResource server() {
		return new ExternalResource() {
			private ContentServer server;

			@Override
			protected void before() throws IOException {
				server = ContentServer.start();
			}

			@Override
			protected void after() {
				server.stop();
			}
		};
	}

	/** Signs in as a user of the server's data, as its sign-in page does (vip: marked paid, which only a test can do). */
	public static void signIn(Context c, String name, boolean vip) throws IOException {
		String page = http(Common.mainSite + "/user/login", "name=" + URLEncoder.encode(name, "UTF-8") + "&password=secret1");
		Matcher m = Pattern.compile("login\\((\".*\")\\)").matcher(page);
		assertTrue("signed in as " + name, m.find());
		String json = JSON.parseObject(m.group(1), String.class).replace("\"is_vip\":false", "\"is_vip\":" + vip);
		c.getSharedPreferences("oauth.config", 0).edit().putString("oauth", json).commit();
		OAuth.current().refresh();
	}

	/** GET, or POST of a form, with the WebView's cookies; keeps the cookies the answer sets. */
	public static String http(String url, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(h.getKey())) for (String v : h.getValue()) CookieManager.getInstance().setCookie(url, v);
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The device's active network, connected: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
	public static void network(int type) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Creates, starts and resumes an activity of the app, as Android does for its intent. */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Turns the main looper for up to timeoutMs, starting each activity of the app that the code starts meanwhile;
	 * returns the front activity once done holds for it (or when the time is up).
	 */
	public static Activity run(Activity front, long timeoutMs, Predicate<Activity> done) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		ShadowActivity.PermissionsRequest answered = null;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			// the user grants what the front activity asks for
			ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(front).getLastRequestedPermission();
			if (asked != null && asked != answered) {
				answered = asked;
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
				int[] granted = new int[asked.requestedPermissions.length];
				front.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
				continue;
			}
			Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				front = start(next);
				continue;
			}
			if (done.test(front) || System.currentTimeMillis() > end) return front;
			Thread.sleep(50);
		}
	}

	/** Starts the launcher activity, as the home screen does. */
	public static Activity launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Host.start(launcher);
	}

	/** Starts the app from its launcher and runs until the main screen has settled. */
	public static MainActivity startMain() throws Exception {
		Activity front = Host.settle(launch(), MainActivity.class, 30000);
		assertTrue("main screen reached, not " + front, front instanceof MainActivity);
		return (MainActivity) front;
	}

	/** The first shown view of the type under v. */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v) && v.isShown()) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** The first shown view of the type in the activity's window. */
	public static <T extends View> T find(Activity a, Class<T> type) {
		return find(a.getWindow().getDecorView(), type);
	}

	/** The fragment of the type among those the manager holds. */
	public static <T> T fragment(FragmentManager fm, Class<T> type) {
		for (Fragment f : fm.getFragments()) if (type.isInstance(f)) return type.cast(f);
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Turns the activity's pager to the page and lets the screen settle. */
	public static void pager(Activity a, int page) throws Exception {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(page);
		settle(a, a.getClass(), 10000);
	}

	/** Taps the button of the shown alert dialog; the click comes through the dialog's Handler. */
	public static void clickDialog(int which) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("a dialog is shown", dialog);
		dialog.getButton(which).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the item of the shown list dialog. */
	public static void clickItem(int index) {
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	/** The latest dialog, once shown (the app's MessageDialog shows 250 ms after show()). */
	public static Dialog dialog() {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return ShadowDialog.getLatestDialog();
	}

	/** The side menu's row with the given title, as the menu's list shows it. */
	public static View menuRow(MainActivity main, int title) {
		ListView list = (ListView) main.findViewById(R.id.lvNav);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.text1);
			if (text != null && main.getString(title).contentEquals(text.getText())) {
				row.setTag(R.id.lvNav, i);
				return row;
			}
		}
		throw new AssertionError("no menu row " + main.getString(title));
	}

	/** Taps the side menu's row with the given title; returns the front activity once settled. */
	public static Activity clickMenu(MainActivity main, int title) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.lvNav);
		View row = menuRow(main, title);
		int i = (Integer) row.getTag(R.id.lvNav);
		list.performItemClick(row, i, list.getAdapter().getItemId(i));
		return Host.settle(main, MainActivity.class, 5000);
	}

	/** Taps the browse tab's tile with the given title; runs until the screen it opens is in front. */
	public static Activity tile(MainActivity main, int title, Class<? extends Activity> screen) throws Exception {
		return tile(main, main.getString(title), screen);
	}

	public static Activity tile(MainActivity main, String title, Class<? extends Activity> screen) throws Exception {
		MainCategoryFragment browse = fragment(content(main).getChildFragmentManager(), MainCategoryFragment.class);
		UnScrollGridView header = find(browse.getView(), UnScrollGridView.class);
		for (int i = 0; i < header.getAdapter().getCount(); i++) {
			if (title.equals(((Api2Tag) header.getAdapter().getItem(i)).name)) {
				header.performItemClick(null, i, i);
				return settle(main, screen, 20000);
			}
		}
		throw new AssertionError("no tile " + title);
	}

	/** Opens the home feed's first wallpaper, once loaded, in the detail page. */
	public static PreviewInfoActivity openDetail(MainActivity main) throws Exception {
		clickMenu(main, R.string.menu_home);
		Activity detail = run(main, 15000, a -> {
			ViewGroup feed = find(a, LoadMoreRecyclerView.class);
			for (int i = 0; a == main && feed != null && i < feed.getChildCount(); i++) {
				if (feed.getChildAt(i).getTag() instanceof Integer && feed.getChildAt(i).performClick()) break;
			}
			return a != main;
		});
		return (PreviewInfoActivity) settle(detail, PreviewInfoActivity.class, 15000);
	}

	/** The main screen's content fragment. */
	public static Fragment content(MainActivity main) {
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/** Runs until the activity's own screen has settled, 5 s at most. */
	public static Activity settle(Activity a) throws Exception {
		return settle(a, a.getClass(), 5000);
	}

	/** Runs until an activity of the given class is in front and the app's HTTP pools have been idle for a second. */
	public static Activity settle(Activity front, Class<? extends Activity> until, long timeoutMs) throws Exception {
		long[] quiet = {System.currentTimeMillis()};
		return run(front, timeoutMs, a -> {
			if (AsyncTaskForHttpUrl.getActiveCount() + AsyncTaskForHttpImage.getActiveCount() > 0) quiet[0] = System.currentTimeMillis();
			return until.isInstance(a) && System.currentTimeMillis() - quiet[0] > 1000;
		});
	}

	/** Asserts the activity's screen shows each of the texts. */
	public static void assertShows(Activity a, String... texts) {
		String shown = screenText(a);
		for (String t : texts) assertTrue(shown + " has " + t, shown.contains(t));
	}

	/** The texts the visible views of the activity show, a line each. */
	public static String screenText(Activity activity) {
		return text(activity.getWindow().getDecorView());
	}

	/** The texts the visible views under v show, a line each. */
	public static String text(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	/** Writes a solid JPEG picture into a folder. */
	public static File picture(File folder, String name, int color, int w, int h) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		File f = new File(folder, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f;
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
