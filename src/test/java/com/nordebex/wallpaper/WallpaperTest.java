package com.nordebex.wallpaper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nordebex.wallpaper.activity.FilmActivity;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.activity.PreviewBaseActivity;
import com.nordebex.wallpaper.activity.PreviewImageActivity;
import com.nordebex.wallpaper.activity.PreviewInfoActivity;
import com.nordebex.wallpaper.activity.ShortcutOnclickActivity;
import com.nordebex.wallpaper.cropimage.CropImage;
import com.nordebex.wallpaper.fragment.LocalFragment;
import com.nordebex.wallpaper.fragment.SettingsAutoChangeFragment;
import com.nordebex.wallpaper.fragment.SettingsSourceFragment;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.LoveConfig;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.live.lock.LockSettings;
import com.nordebex.wallpaper.live.lock.LockWallpaper;
import com.nordebex.wallpaper.live.multi.LoveSettings;
import com.nordebex.wallpaper.live.multi.LoveWallpaper;
import com.nordebex.wallpaper.live.multi.Shortcut;
import com.nordebex.wallpaper.model.Api2Category;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2Sources;
import com.nordebex.wallpaper.wallpaper.LockWallpaperLove;
import com.nordebex.wallpaper.wallpaper.Wallpaper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The wallpaper jobs: set, lock screen, save, crop, set-as, auto-change, one-click, local and history, live wallpapers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

	private static final String AUTO_CHANGE = "com.nordebex.wallpaper.AUTO_CHANGE";

	@ClassRule
	public static final ExternalResource server = Host.server();
	private static JSONObject catalog;

	@BeforeClass
	public static void readCatalog() throws IOException {
		catalog = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/catalog.json")), StandardCharsets.UTF_8));
	}

	@Before
	public void freshProcess() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// each test is a new process: no lock-screen handler kept from another one
		ReflectionHelpers.setStaticField(com.nordebex.wallpaper.wallpaper.LockWallpaper.class, "lockWallpaper", null);
		// not the first start: the local folders hold only what the test puts there
		RuntimeEnvironment.getApplication().getSharedPreferences("Configuration", 0).edit().putBoolean("Preinstall.Wallpaper", false).commit();
	}

	@Test
	public void detailPageSetsSavesAndHandsOn() throws Exception {
		MainActivity main = Host.startMain();
		PreviewInfoActivity detail = Host.openDetail(main);
		Api2Item first = detail.currentItem();
		detail.findViewById(R.id.btSetup).performClick();
		Host.settle(detail, PreviewInfoActivity.class, 15000);
		// the picture reached the device's wallpaper, was saved and went into the history
		assertColor(colorOf(first), wallpaper());
		assertEquals(1, Folder.save().list().length);
		assertEquals(first.key, history()[0].key);

		// save only (btDown) the next one
		Host.pager(detail, 1);
		Api2Item second = detail.currentItem();
		detail.findViewById(R.id.btDown).performClick();
		Host.settle(detail, PreviewInfoActivity.class, 15000);
		assertEquals(2, Folder.save().list().length);
		assertColor(colorOf(first), wallpaper());

		// set as (saved already: no download) and crop hand the saved file on
		detail.onMenuItemSelected(menu("PREVIEW_MENU_MORE"));
		Intent chooser = Shadows.shadowOf(detail).getNextStartedActivity();
		Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		assertTrue(new File(setAs.getData().getPath()).getParentFile().equals(Folder.save()));
		detail.onMenuItemSelected(menu("PREVIEW_MENU_CROP"));
		Intent crop = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(Folder.save(), new File(crop.getStringExtra("data")).getParentFile());
		assertTrue(second.key, new File(crop.getStringExtra("data")).getName().startsWith(second.key));

		// the first picture allows DIY: DIY hands it to the DIY module
		Host.pager(detail, 0);
		detail.onMenuItemSelected(menu("PREVIEW_MENU_DIY"));
		Activity diy = Host.run(detail, 10000, a -> a instanceof com.dradetor.api.activity.MainActivity);
		assertEquals(first.group_id, diy.getIntent().getIntExtra("group_id", 0));
	}

	@Test
	public void autoChangeAlarmChangesTheWallpaperAndBootRearmsIt() throws Exception {
		MainActivity main = Host.startMain();
		int red = 0xffd02020, blue = 0xff2040d0;
		picture(Folder.save(), "wpa.jpg", red);
		picture(Folder.save(), "wpb.jpg", blue);
		// the user turns the timer on: every hour
		Host.clickMenu(main, R.string.menu_autochange);
		main.findViewById(R.id.prefAutoTimer).performClick();
		Host.clickItem(6);
		ShadowAlarmManager.ScheduledAlarm alarm = autoChangeAlarm(main);
		assertEquals(60 * 60 * 1000L, alarm.getIntervalMs());

		// each time the alarm fires, the other saved picture becomes the wallpaper
		fire(main);
		int now = wallpaper().getPixel(50, 50);
		assertTrue(near(red, now) || near(blue, now));
		fire(main);
		assertColor(near(red, now) ? blue : red, wallpaper());
		// every second unlock (item 2): at 04:30 with sleep mode on (the default) none counted; by day
		// not at the first, at the second, then counted again
		main.findViewById(R.id.prefAutoLock).performClick();
		Host.clickItem(2);
		Bitmap shown = wallpaper();
		clock(4);
		unlock(main);
		unlock(main);
		assertSame(shown, wallpaper());
		clock(12);
		unlock(main);
		assertSame(shown, wallpaper());
		unlock(main);
		assertColor(now, wallpaper());
		shown = wallpaper();
		unlock(main);
		assertSame(shown, wallpaper());
		TimeZone.setDefault(null);

		// the remote source: local off, category on, the second category ticked
		Host.network(ConnectivityManager.TYPE_WIFI);
		Host.clickMenu(main, R.string.menu_changesource);
		main.findViewById(R.id.prefLocal).performClick();
		main.findViewById(R.id.prefCategory).performClick();
		GridView grid = (GridView) main.findViewById(R.id.grid1);
		CheckBox second = (CheckBox) grid.getAdapter().getView(1, null, grid);
		second.performClick();
		int tid = ((Api2Category) second.getTag()).tid;
		// signed in, the ticks are uploaded; a download brings them back over a later change
		Host.signIn(main, "冬冬", false);
		main.findViewById(R.id.btUpload).performClick();
		Host.settle(main);
		second.performClick();
		main.findViewById(R.id.btDownload).performClick();
		Host.settle(main);
		assertTrue(((CheckBox) grid.getAdapter().getView(1, null, grid)).isChecked());
		Host.clickMenu(main, R.string.menu_autochange);
		fire(main);
		Api2Item changed = history()[0];
		assertColor(colorOf(changed), wallpaper());
		assertEquals(tid, catalogImage(changed).getIntValue("category"));

		// after a reboot the alarm is set again from the stored interval
		Common.setup(main, 0, 0);
		assertNull(autoChangeAlarm(main));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle(main, MainActivity.class, 2000);
		assertEquals(60 * 60 * 1000L, autoChangeAlarm(main).getIntervalMs());
	}

	@Test
	public void oneClickShortcutChangesTheWallpaper() throws Exception {
		MainActivity main = Host.startMain();
		picture(Folder.save(), "wpa.jpg", 0xffd02020);
		picture(Folder.save(), "wpb.jpg", 0xff2040d0);
		Host.clickMenu(main, R.string.menu_oneclick);
		Intent install = null;
		for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) install = i;
		}
		assertEquals(main.getString(R.string.changename), install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// the launcher starts the shortcut's intent
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		shortcut.setComponent(shortcut.resolveActivity(main.getPackageManager()));
		Activity click = Host.start(shortcut);
		assertTrue(click.isFinishing());
		Host.settle(main);
		int now = wallpaper().getPixel(50, 50);
		assertTrue(near(0xffd02020, now) || near(0xff2040d0, now));
	}

	@Test
	public void lockLiveWallpaperDrawsTheChosenPictures() throws Exception {
		MainActivity main = Host.startMain();
		WallpaperService.Engine engine = engine(main, LockWallpaper.class);

		// the desktop picture from a detail page, through LockWallpaperLove's broadcast
		PreviewInfoActivity detail = Host.openDetail(main);
		Api2Item item = detail.currentItem();
		assertTrue(detail.findViewById(R.id.btLock).isShown());
		detail.findViewById(R.id.btSetup).performClick();
		Host.settle(detail, PreviewInfoActivity.class, 15000);
		assertColor(colorOf(item), frame(engine, "drawBitmap"));

		// the lock-screen picture from its settings screen (opened by the menu entry's Launcher)
		Activity settings = Host.settle(Host.start(new Intent(main, com.nordebex.wallpaper.live.lock.Launcher.class)), LockSettings.class, 5000);
		assertTrue(settings instanceof LockSettings);
		settings.findViewById(R.id.btLock).performClick();
		Intent pick = Shadows.shadowOf(settings).getNextStartedActivityForResult().intent;
		File green = picture(Folder.include(), "lock.jpg", 0xff20a040);
		Shadows.shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(green)));
		Host.settle(settings, LockSettings.class, 2000);
		assertColor(colorOf(item), frame(engine, "drawBitmap"));
		// the screen goes off: the engine shows the lock picture
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.settle(settings, LockSettings.class, 2000);
		assertColor(0xff20a040, frame(engine, "drawBitmap"));
	}

	@Test
	public void localImagesImportPreviewSlideshowDeleteAndHistory() throws Exception {
		MainActivity main = Host.startMain();
		Map<String, Integer> colors = new HashMap<String, Integer>();
		colors.put(picture(Folder.save(), "wp1.jpg", 0xffd02020).getName(), 0xffd02020);
		colors.put(picture(Folder.save(), "wp2.jpg", 0xff2040d0).getName(), 0xff2040d0);
		Host.clickMenu(main, R.string.menu_local);
		LocalFragment local = (LocalFragment) Host.content(main);
		GridView grid = Host.find(main, GridView.class);
		assertEquals(2, grid.getAdapter().getCount());
		assertNotNull(grid.getAdapter().getView(0, null, grid).findViewById(R.id.image1));

		// import (GET_CONTENT): a picture is copied into the include folder
		Size size = Common.getWallpaperSize(main);
		File pick = Host.picture(main.getCacheDir(), "pick.jpg", 0xff20a040, size.x, size.y);
		local.onOptionsItemSelected(new RoboMenuItem(0x2003));
		Intent chooser = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Shadows.shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pick)));
		assertEquals(3, grid.getAdapter().getCount());
		colors.put(Folder.include().list()[0], 0xff20a040);

		// delete (action mode): the first two go
		local.onOptionsItemSelected(new RoboMenuItem(0x2001));
		File[] gone = new File[2];
		for (int i = 0; i < 2; i++) {
			gone[i] = new File(((Api2Item) grid.getAdapter().getItem(i)).image.small);
			grid.getAdapter().getView(i, null, grid).performClick();
		}
		ActionMode mode = ReflectionHelpers.getField(local, "mMode");
		((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().getItem(0), 0);
		assertEquals(1, grid.getAdapter().getCount());
		assertTrue(!gone[0].exists() && !gone[1].exists());

		// a tap previews the one left; set it as the wallpaper
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
		PreviewImageActivity preview = (PreviewImageActivity) Host.settle(main, PreviewImageActivity.class, 5000);
		int shown = colors.get(new File(preview.currentItem().image.small).getName());
		preview.findViewById(R.id.btSetup).performClick();
		Host.settle(preview, PreviewImageActivity.class, 10000);
		assertColor(shown, wallpaper());

		// the slideshow starts at that picture
		preview.onMenuItemSelected(menu("PREVIEW_MENU_FILM"));
		Host.dialog().findViewById(R.id.button1).performClick();
		Activity film = Host.run(preview, 10000, a -> a instanceof FilmActivity && switcherPicture(a) != null);
		assertColor(shown, switcherPicture(film));
		// leaving the slideshow lets the screen sleep again
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(film);
		assertFalse("wake lock held after leaving", ShadowPowerManager.getLatestWakeLock().isHeld());

		// the history shows the wallpaper set
		Host.clickMenu(main, R.string.menu_history);
		GridView history = Host.find(main, GridView.class);
		assertEquals(1, history.getAdapter().getCount());
	}

	@Test
	public void multiScreenLiveWallpaperTakesTheOneClickChange() throws Exception {
		MainActivity main = Host.startMain();
		WallpaperService.Engine engine = engine(main, LoveWallpaper.class);

		// the launcher's shortcut (CREATE_SHORTCUT) leads to its settings while it runs
		Activity shortcut = Host.start(new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(main, Shortcut.class));
		Intent launch = Shadows.shadowOf(shortcut).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		Activity settings = Host.settle(Host.start(launch), LoveSettings.class, 5000);
		assertTrue(settings instanceof LoveSettings);
		// lock screen on: the provider tells the app
		settings.findViewById(R.id.cbKeyguard).performClick();
		assertTrue(LockWallpaperLove.isEnable(main));

		// a one-click change goes to the live wallpaper, which draws it
		picture(Folder.save(), "wpa.jpg", 0xffd02020);
		Intent click = new Intent(ShortcutOnclickActivity.ACTION_SHORTCUT_CLICKED);
		Host.start(click.setComponent(click.resolveActivity(main.getPackageManager())));
		Host.run(main, 10000, a -> Wallpaper.isFree && new File(main.getFilesDir(), "last.jpg").exists());
		assertColor(0xffd02020, frame(engine, "draw"));
		assertNull(wallpaper());

		// turning it off with a gallery picture: the settings stay open while the picker is in front
		settings.findViewById(R.id.btOff).performClick();
		Host.clickDialog(DialogInterface.BUTTON_NEUTRAL);
		Intent chooser = Shadows.shadowOf(settings).getNextStartedActivityForResult().intent;
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(settings);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertFalse("settings closed under the picker", settings.isFinishing());
		File pick = picture(main.getCacheDir(), "pick.jpg", 0xff2040d0);
		Shadows.shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pick)));
		assertColor(0xff2040d0, wallpaper());
	}

	@Test
	public void randomChangeAndTimerRules() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Wallpaper w = Wallpaper.Create(app);
		// local source: nothing saved, or only the shown picture, leaves nothing to change to
		assertEquals(Wallpaper.RANDOM_NOFIND, w.setWallpaperByRandom(null, false));
		File a = picture(Folder.save(), "wpa.jpg", 0xffd02020);
		assertEquals(Wallpaper.RANDOM_SUCCEEDED, w.setWallpaperByRandom(null, false));
		assertEquals(Wallpaper.RANDOM_NOFIND, w.setWallpaperByRandom(null, false));
		// in order ("order" 1): from the oldest it wraps to the newest, then steps to older ones
		File b = picture(Folder.save(), "wpb.jpg", 0xff2040d0), c = picture(Folder.save(), "wpc.jpg", 0xff20a040);
		a.setLastModified(1000000000000L);
		b.setLastModified(1100000000000L);
		c.setLastModified(1200000000000L);
		LoveConfig config = new LoveConfig(app, "setup.source.config");
		config.set("order", 1);
		config.save();
		w.setWallpaperByRandom(null, false);
		assertColor(0xff20a040, wallpaper());
		w.setWallpaperByRandom(null, false);
		assertColor(0xff2040d0, wallpaper());

		// remote source: waits for Wi-Fi (no download over the mobile network unless allowed)
		SettingsSourceFragment.setBaseUrl(app, "http://api.wallpaper-app.example/android_v3.php?a=auto_wallpaper");
		config = new LoveConfig(app, "setup.source.config");
		Api2Sources sources = new Api2Sources();
		sources.local.open = false;
		sources.category.open = true;
		sources.category.data = new int[] { 2 };
		config.set("data", sources);
		config.save();
		assertEquals(Wallpaper.RANDOM_NOWIFI, w.setWallpaperByRandom(null, false));

		// the timer: Time x Unit minutes; changes step from midnight, the sleep option skips 02:00-07:00
		SharedPreferences shared = app.getSharedPreferences(Wallpaper.sharedName, Context.MODE_PRIVATE);
		shared.edit().putInt("Time", 2).putInt("Unit", 60 * 60 * 1000).apply();
		assertEquals(120, SettingsAutoChangeFragment.getTimeForConfig(app, shared));
		assertEquals(0, Common.refFormatNowDate(app, true, 0));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(Common.refFormatNowDate(app, false, 60 * 60 * 1000L));
		assertTrue(at.getTimeInMillis() >= System.currentTimeMillis() && at.getTimeInMillis() - System.currentTimeMillis() <= 60 * 60 * 1000L);
		assertEquals(0, at.get(Calendar.MINUTE));
		at.setTimeInMillis(Common.refFormatNowDate(app, true, 60 * 60 * 1000L));
		assertTrue(at.get(Calendar.HOUR_OF_DAY) <= 2 || at.get(Calendar.HOUR_OF_DAY) >= 7);
	}

	// ---- helpers

	private static Bitmap switcherPicture(Activity film) {
		ImageSwitcher sw = Host.find(film, ImageSwitcher.class);
		Drawable d = ((ImageView) sw.getCurrentView()).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/** What a live wallpaper engine's drawing method draws now. */
	private static Bitmap frame(WallpaperService.Engine engine, String method) {
		Bitmap bmp = Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888);
		ReflectionHelpers.callInstanceMethod(engine, method, ReflectionHelpers.ClassParameter.from(Canvas.class, new Canvas(bmp)));
		return bmp;
	}

	/** The user picks the app's live wallpaper in the system's picker; the system runs its engine. */
	private static WallpaperService.Engine engine(Context c, Class<? extends WallpaperService> cls) throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
		WallpaperManager.getInstance(c).setWallpaperComponent(new ComponentName(c, cls));
		WallpaperService.Engine engine = Robolectric.setupService(cls).onCreateEngine();
		// the system's engine connection, made as the host would, fields unset
		Class<?> unsafe = Class.forName("sun.misc.Unsafe");
		java.lang.reflect.Field f = unsafe.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		ReflectionHelpers.setField(engine, "mIWallpaperEngine", unsafe.getMethod("allocateInstance", Class.class)
				.invoke(f.get(null), Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper")));
		engine.onCreate(null);
		engine.onSurfaceChanged(null, 0, 108, 192);
		return engine;
	}

	private static int menu(String name) {
		return ReflectionHelpers.getStaticField(PreviewBaseActivity.class, name);
	}

	private static ShadowAlarmManager.ScheduledAlarm autoChangeAlarm(Context context) {
		for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (a.operation != null && AUTO_CHANGE.equals(Shadows.shadowOf(a.operation).getSavedIntent().getAction())) return a;
		}
		return null;
	}

	private static Bitmap wallpaper() {
		return Shadows.shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	private static Api2Item[] history() {
		return new LoveConfig(RuntimeEnvironment.getApplication(), "setup.source.history").get("history", Api2Item[].class);
	}

	/** The catalog colour of an item (key wpN). */
	private static int colorOf(Api2Item item) {
		return 0xff000000 | Integer.parseInt(catalogImage(item).getString("color"), 16);
	}

	/** The user unlocks the screen; runs until any change it starts is done. */
	private static void unlock(MainActivity main) throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Host.settle(main, MainActivity.class, 15000);
	}

	/** The phone's clock reads hour:30 now (the default time zone moved). */
	private static void clock(int hour) {
		long day = 24 * 60 * 60 * 1000L, offset = ((hour * 2 + 1) * 30 * 60 * 1000L - System.currentTimeMillis() % day + day) % day;
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "clock"));
	}

	/** The AUTO_CHANGE alarm goes off; runs until the change is done. */
	private static void fire(Activity front) throws Exception {
		Bitmap before = wallpaper();
		Shadows.shadowOf(front.getSystemService(AlarmManager.class)).fireAlarm(autoChangeAlarm(front));
		Host.run(front, 15000, a -> wallpaper() != before && Wallpaper.isFree);
	}

	private static JSONObject catalogImage(Api2Item item) {
		int id = Integer.parseInt(item.key.substring(2));
		for (Object o : catalog.getJSONArray("images")) {
			if (((JSONObject) o).getIntValue("id") == id) return (JSONObject) o;
		}
		throw new AssertionError(item.key);
	}

	private static boolean near(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) < 10 && Math.abs(Color.green(a) - Color.green(b)) < 10
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 10;
	}

	/** A solid picture shows its colour in the middle (JPEG: within a few steps). */
	private static void assertColor(int expected, Bitmap bmp) {
		assertNotNull("no picture", bmp);
		int c = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
		assertTrue(String.format("%08x != %08x", c, expected), near(expected, c));
	}

	/** A solid JPEG picture in a folder, as a saved or imported wallpaper. */
	private static File picture(File folder, String name, int color) throws IOException {
		return Host.picture(folder, name, color, 108, 192);
	}
}
