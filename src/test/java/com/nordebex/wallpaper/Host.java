package com.nordebex.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.library.AsyncTaskForHttpImage;
import com.nordebex.wallpaper.library.AsyncTaskForHttpUrl;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.oauth.OAuth;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.server.ContentServer;

import static org.junit.Assert.assertTrue;

/**
 * The host's part of a run under Robolectric: starts the activities the app asks Android to start, turns the main looper
 * while the app's background threads work, and reads what the screen shows.
 */
public final class Host {

	private Host() {
	}

	/** The stand-in content server for a test class: {@code @ClassRule public static final ExternalResource server = Host.server();} */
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

	/**
	 * Signs in as a user of the server's data, as its sign-in page in the app's WebView does: the session cookie goes to the
	 * WebView, the user JSON the page hands over becomes the app's user (vip: marked paid, which only a test can do).
	 */
	public static void signIn(Context c, String name, boolean vip) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(Common.mainSite + "/user/login").openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(("name=" + URLEncoder.encode(name, "UTF-8") + "&password=secret1").getBytes(StandardCharsets.UTF_8));
		}
		CookieManager.getInstance().setCookie(Common.mainSite, http.getHeaderField("Set-Cookie"));
		Matcher m = Pattern.compile("login\\((\".*\")\\)").matcher(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue("signed in as " + name, m.find());
		String json = JSON.parseObject(m.group(1), String.class).replace("\"is_vip\":false", "\"is_vip\":" + vip);
		c.getSharedPreferences("oauth.config", 0).edit().putString("oauth", json).commit();
		OAuth.current().refresh();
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

	/** Taps the side menu's row with the given title and lets the main screen settle; returns the front activity. */
	public static Activity clickMenu(MainActivity main, int title) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.lvNav);
		View row = menuRow(main, title);
		int i = (Integer) row.getTag(R.id.lvNav);
		list.performItemClick(row, i, list.getAdapter().getItemId(i));
		return Host.settle(main, MainActivity.class, 5000);
	}

	/** The main screen's content fragment. */
	public static Fragment content(MainActivity main) {
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/** Runs until an activity of the given class is in front and the app's HTTP pools have been idle for a second. */
	public static Activity settle(Activity front, Class<? extends Activity> until, long timeoutMs) throws Exception {
		long[] quiet = {System.currentTimeMillis()};
		return run(front, timeoutMs, a -> {
			if (AsyncTaskForHttpUrl.getActiveCount() + AsyncTaskForHttpImage.getActiveCount() > 0) quiet[0] = System.currentTimeMillis();
			return until.isInstance(a) && System.currentTimeMillis() - quiet[0] > 1000;
		});
	}

	/** The texts the visible views of the activity show, a line each. */
	public static String screenText(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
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
