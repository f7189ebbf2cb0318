/*
 * Drives the app's secondary features through Robolectric against the test server from
 * Host.server(), opening each job from the main screen and checking what the server-backed screens
 * store or show. Downloads follow one route: the app only records a service start, so a test takes
 * that intent, builds the service with startService, and then lets download() wait for the toast
 * that names the saved file. Activity results are not delivered on their own, so result() hands
 * each finished screen's result back to its caller. MediaProvider stands in for the device's media
 * library, so the ringtone test can read back the inserted row.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.api.activity.DiyResource;
import com.dradetor.api.activity.Pay;
import com.etsy.android.grid.StaggeredGridView;
import com.nordebex.wallpaper.activity.AppActivity;
import com.nordebex.wallpaper.activity.AppsActivity;
import com.nordebex.wallpaper.activity.DiyOrderActivity;
import com.nordebex.wallpaper.activity.HelpActivity;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.activity.RingActivity;
import com.nordebex.wallpaper.activity.SettingsModeActivity;
import com.nordebex.wallpaper.download.DownloadActivity;
import com.nordebex.wallpaper.download.DownloadService;
import com.nordebex.wallpaper.fragment.HelpFragment;
import com.nordebex.wallpaper.fragment.MainFragment;
import com.nordebex.wallpaper.fragment.SettingsFragment;
import com.nordebex.wallpaper.fragment.SettingsSourceFragment;
import com.nordebex.wallpaper.library.CacheEx;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.DefaultExceptionHandler;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.LoveConfig;
import com.nordebex.wallpaper.library.Settings;
import com.nordebex.wallpaper.model.Api2Sources;
import com.nordebex.wallpaper.model.Api2Tag;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The other jobs: apps, rings, help pages, DIY phone case, settings, update check, crash reports, clear cache, About. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * The rule wraps the whole class, so one server answers the index, pages, downloads and orders
	 * for every test here.
	 */
	@ClassRule
	public static final ExternalResource server = Host.server();

	@Before
	public void sdCard() {
		// Download and folder code writes under the external storage directory, so the card is
		// marked mounted again before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void appsTabListsTheServersAppsAndInstallsOne() throws Exception {
		MainActivity main = Host.startMain();
		tab(main, "逛逛");
		// 第一个应用在表头, 其余在网格 (两个表头之后)
		Host.assertShows(main, "消消乐园\n大小：8.2M\n安装");
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The current page of the main pager is a fragment whose root view is the staggered grid,
		// so the test reads items through the grid's own adapter.
		StaggeredGridView grid = (StaggeredGridView) ((MainFragment.MainPagerAdapter) pager.getAdapter()).currentFragment().getView();
		StringBuilder names = new StringBuilder();
		// Starts at position 2 because the two header positions come first; only Api2Tag items add
		// a name, and each append leaves a trailing space, which the expected string below keeps.
		for (int i = 2; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			if (item instanceof Api2Tag) names.append(((Api2Tag) item).name).append(' ');
		}
		// Three names: the server's first app sits in the header, so only the rest are listed
		// here.
		assertEquals("极速赛车 天气日历 相册管家 ", names.toString());

		// 网格第一项 → 应用详情 → 安装: 网页的下载交给 DownloadService
		grid.performItemClick(null, 2, grid.getAdapter().getItemId(2));
		// Waits up to 10 000 ms for the app detail screen started from the main screen.
		Activity app = Host.settle(main, AppActivity.class, 10000);
		Host.assertShows(app, "极速赛车", "3D 赛车竞速");
		((View) app.findViewById(R.id.image2).getParent()).findViewById(R.id.text1).performClick();
		Activity web = Host.settle(app, HelpActivity.class, 10000);
		WebView page = Host.find(web, WebView.class);
		// The install button makes the help screen load the package itself, so the last loaded URL
		// is the apk link.
		String apk = Shadows.shadowOf(page).getLastLoadedUrl();
		assertTrue(apk, apk.endsWith("/apps/2.apk"));
		// The shadow WebView does not download, so the test calls the page's download listener
		// directly, passing the package mime type and a content length of 0.
		Shadows.shadowOf(page).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 0);
		// The listener only asks for DownloadService to be started; Robolectric records that
		// request, and startService then creates the service and delivers the intent.
		startService(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		File saved = download();
		assertEquals("2.apk", saved.getName());
		// The manifest inside the saved zip names the app, which proves the bytes came from the
		// server's second app.
		assertTrue(manifest(saved).contains("Name: 极速赛车"));
		// 下完交给系统打开 (安装)
		Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, open.getAction());
		// The chooser wraps the real intent in EXTRA_INTENT, and that inner intent carries the
		// saved file's URI.
		assertEquals(Uri.fromFile(saved), open.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
	}

	@Test
	public void appListsKeepTheirTypeAndInstallFromTheRow() throws Exception {
		MainActivity main = Host.startMain();
		tab(main, "逛逛");
		// 表头的 "游戏": 只列服务器的游戏
		main.findViewById(R.id.tvGame).performClick();
		Activity games = Host.settle(main, AppsActivity.class, 10000);
		// The list has no layout id; its id is the hash code of "app.list", so the screen gives it
		// that id in code.
		ListView list = (ListView) games.findViewById("app.list".hashCode());
		// Two rows: the games list leaves out the server's third app, which the text check below
		// confirms.
		assertEquals(2, list.getAdapter().getCount());
		String text = Host.screenText(games);
		assertTrue(text, text.contains("消消乐园") && text.contains("极速赛车") && !text.contains("天气日历"));
		// 行里的 "安装" 直接下载安装包
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.text3).performClick();
		Intent download = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertTrue(download.getStringExtra("url").endsWith("/apps/1.apk"));
		// The row asks for the package to be opened once saved; the help test checks the other
		// case, where nothing is started after saving.
		assertTrue(download.getBooleanExtra("open", false));
		// 表头的 "商店": 服务器给的商店列表
		main.findViewById(R.id.tvShop).performClick();
		Activity shop = Host.settle(main, AppsActivity.class, 10000);
		// The shop reuses AppsActivity; only the type extra and the url query that ends the
		// request tell it apart from the games list.
		assertEquals("shop", shop.getIntent().getStringExtra("type"));
		assertTrue(shop.getIntent().getStringExtra("url").endsWith("a=apps&type=shop"));
	}

	@Test
	public void ringPageSetsTheRingtone() throws Exception {
		MainActivity main = Host.startMain();
		tab(main, "铃声");
		WebView page = Host.find(main, WebView.class);
		String site = Shadows.shadowOf(page).getLastLoadedUrl();
		// The ring tab loads the site named in the server's index, so the test compares against
		// api2Index.ring.site.
		assertEquals(LoveApplication.current().api2Index.ring.site, site);
		// 网页上的 "设为铃声" 调用 LoveWallpaper.setRing(url, name, true)
		Matcher call = Pattern.compile("LoveWallpaper\\.setRing\\('([^']+)','([^']+)',(true|false)\\)").matcher(Host.http(site, null));
		assertTrue(call.find());
		// The object registered under the name LoveWallpaper is the HelpFragment itself, so its
		// methods can be called as the page would.
		HelpFragment bridge = (HelpFragment) Shadows.shadowOf(page).getJavascriptInterface("LoveWallpaper");
		bridge.setRing(call.group(1), call.group(2), Boolean.parseBoolean(call.group(3)));
		Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The ring extra marks this download as one that ends in setting a ringtone rather than
		// only saving a file.
		assertTrue(service.getBooleanExtra("ring", false));
		startService(service);

		// Waits up to 15 s for the service to finish the download and start RingActivity.
		RingActivity ring = (RingActivity) Host.run(main, 15000, a -> a instanceof RingActivity);
		String path = ring.getIntent().getStringExtra("path");
		// 设备的文件类型表和媒体库
		Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
		// The provider is registered under MediaStore.AUTHORITY, so the app's insert of the
		// ringtone row lands in MediaProvider.rows.
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(String.valueOf(Shadows.shadowOf(ask).getTitle()).contains(call.group(2)));
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("设置铃声『" + call.group(2) + "』成功", ShadowToast.getTextOfLatestToast());
		// The default ringtone URI ends with the id that MediaProvider.insert returned, so parseId
		// maps it back to the stored row.
		Uri tone = RingtoneManager.getActualDefaultRingtoneUri(ring, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(tone);
		ContentValues row = media.rows.get(ContentUris.parseId(tone));
		assertEquals(path, row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		// 保存的是服务器给的 WAV
		assertTrue(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1).startsWith("RIFF"));
		// After a successful set the ring screen closes itself.
		assertTrue(ring.isFinishing());
	}

	@Test
	public void helpShowsTheFaqAndItsDownloadsDoNotOpen() throws Exception {
		MainActivity main = Host.startMain();
		Host.clickMenu(main, R.string.menu_helper);
		assertTrue(Host.content(main) instanceof HelpFragment);
		WebView page = Host.find(main, WebView.class);
		String url = Shadows.shadowOf(page).getLastLoadedUrl();
		// The FAQ link carries the version name and version code of the installed package as query
		// parameters.
		assertTrue(url, url.startsWith("http://www.faq-site.example/android-faq.html?version=1.0&version_code=1"));

		// 网页调用 LoveWallpaper.download(url, name, false): 只存下文件, 不打开
		String wav = LoveApplication.current().api2Index.ring.site + "2.wav";
		((HelpFragment) Shadows.shadowOf(page).getJavascriptInterface("LoveWallpaper")).download(wav, "ring2.wav", false);
		Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The default of true means the check fails unless the extra is present and false.
		assertFalse(service.getBooleanExtra("open", true));
		startService(service);
		File saved = download();
		assertEquals("ring2.wav", saved.getName());
		// Null shows that saving with open false started no activity.
		assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void diyCaseIsOrderedAndListedUnpaid() throws Exception {
		MainActivity main = Host.startMain();
		// 菜单 "DIY": 先选一张图片
		Host.clickMenu(main, R.string.menu_diy);
		// The DIY menu first starts an image picker for a result; its intent is kept so a reply
		// can be matched to it.
		Intent choose = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		// The photo is the server's user background image, copied into the cache directory as a
		// local file.
		try (InputStream in = new URL(LoveApplication.current().api2Index.user.bgimage).openStream()) {
			Files.copy(in, photo.toPath());
		}
		// Replying with RESULT_OK and the file URI is what makes the main screen start the DIY
		// library's MainActivity.
		Shadows.shadowOf(main).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Activity diy = Host.run(main, 10000, a -> a instanceof com.dradetor.api.activity.MainActivity);
		assertEquals(Uri.fromFile(photo), diy.getIntent().getParcelableExtra("uri"));

		// 机型页: 没有与本机同名的默认机型, 从列表选第一项
		DiyResource models = (DiyResource) Host.run(diy, 10000, a -> a instanceof DiyResource && ((ListView) a.findViewById(R.id.list)).getCount() > 0);
		ListView list = (ListView) models.findViewById(R.id.list);
		// layoutModel stays hidden when no model in the list matches this device, so a model must
		// be picked.
		assertEquals(View.GONE, models.findViewById(R.id.layoutModel).getVisibility());
		list.performItemClick(null, 0, 0);
		Host.run(models, 10000, Activity::isFinishing);
		// Robolectric does not route setResult back to the caller, so result() passes the model
		// screen's result to the DIY screen.
		result(diy, models);
		assertEquals("标准直屏 6.1 寸", ((TextView) diy.findViewById(R.id.textView1)).getText().toString());
		// With a model chosen, the pay button is now enabled.
		assertTrue(diy.findViewById(R.id.payBtn).isEnabled());

		// 支付页填收货信息, 提交订单
		diy.findViewById(R.id.payBtn).performClick();
		Pay pay = (Pay) Host.run(diy, 5000, a -> a instanceof Pay);
		String[] fields = {"张三", "浙江", "杭州", "西湖区", "13800138000", "文三路 1 号"};
		int[] ids = {R.id.payName, R.id.payProvince, R.id.payCity, R.id.payDistrict, R.id.payPhone, R.id.payAddress};
		for (int i = 0; i < ids.length; i++) ((EditText) pay.findViewById(ids[i])).setText(fields[i]);
		// 带逗号的号码不收, 订单不提交
		((EditText) pay.findViewById(R.id.payPhone)).setText("1,800138000");
		pay.findViewById(R.id.paySubmit).performClick();
		assertEquals("请填写正确的手机号码！", ShadowToast.getTextOfLatestToast());
		// A rejected phone number keeps the pay screen open, so the same screen can be corrected
		// and submitted again.
		assertFalse(pay.isFinishing());
		((EditText) pay.findViewById(R.id.payPhone)).setText(fields[4]);
		pay.findViewById(R.id.paySubmit).performClick();
		// The submitted order's result goes back to the DIY screen, which then opens the order
		// list.
		result(diy, pay);

		// 下单的广播打开订单列表: 服务器记下的订单, 未付款
		Activity orders = Host.settle(diy, DiyOrderActivity.class, 15000);
		// Opening the order list also finishes the DIY screen.
		assertTrue(diy.isFinishing());
		assertEquals("订单提交成功，谢谢您的购物", ShadowToast.getTextOfLatestToast());
		// The list shows the server's stored order: model, price, name and unpaid status.
		Host.assertShows(orders, "标准直屏 6.1 寸", "49元", "张三", "未付款");
	}

	@Test
	public void settingsChangeModeTogglesAndStorageFolder() throws Exception {
		MainActivity main = Host.startMain();
		Host.clickMenu(main, R.string.menu_settings);
		assertTrue(Host.content(main) instanceof SettingsFragment);
		// 模式: 另一界面中选择
		main.findViewById(R.id.prefMode).performClick();
		Activity mode = Host.settle(main, SettingsModeActivity.class, 5000);
		// The mode list's position doubles as the stored mode value, so clicking position 2 stores
		// mode 2.
		Host.find(mode, ListView.class).performItemClick(null, 2, 2);
		assertEquals(2, Settings.getWallpaperMode(main));
		assertTrue(mode.isFinishing());
		// 开关: 点一下存下相反的值; 会员功能未登录时不变
		boolean full = Settings.getFullFromConfig(main), toast = Settings.getToastFromConfig(main), boot = Settings.getBootHack(main);
		// Values are read before clicking so each assert can compare against the opposite.
		boolean memory = Settings.getMemoryFromConfig(main), vip = Settings.getWallpaperVipDownload(main);
		// Exactly one click per row; a second click would flip a value back.
		for (int id : new int[]{R.id.prefStateBar, R.id.prefNotify, R.id.prefBootHack, R.id.prefMemory, R.id.prefVipDownload}) main.findViewById(id).performClick();
		assertEquals(!full, Settings.getFullFromConfig(main));
		assertEquals(!toast, Settings.getToastFromConfig(main));
		assertEquals(!boot, Settings.getBootHack(main));
		assertEquals(!memory, Settings.getMemoryFromConfig(main));
		// The VIP download value stays as read because no user is signed in.
		assertEquals(vip, Settings.getWallpaperVipDownload(main));
		// 屏幕方向: 对话框中选择
		main.findViewById(R.id.prefOrientation).performClick();
		// Picks whichever of 1 and 2 is not current, so the assert proves a change: current 1
		// gives 2, and anything else gives 1.
		int other = Settings.getOrientationFromConfig(main) == 1 ? 2 : 1;
		Host.clickItem(other);
		assertEquals(other, Settings.getOrientationFromConfig(main));

		// 存储位置: 新建文件夹并选它, 已存的壁纸搬过去
		File old = Folder.root();
		// A saved wallpaper is placed in the old save folder before moving, so the move can be
		// checked on both sides.
		Files.write(new File(Folder.save(), "kept.jpg").toPath(), new byte[]{1, 2, 3});
		main.findViewById(R.id.prefPath).performClick();
		Dialog pick = Host.dialog();
		pick.findViewById(R.id.llParent).performClick();
		pick.findViewById(R.id.btKeyguard).performClick();
		((EditText) pick.findViewById(R.id.etPath)).setText("MyWallpapers");
		// The name must be typed before btnCreate makes the folder; btDefault then selects it and
		// opens the confirm dialog taken below.
		pick.findViewById(R.id.btnCreate).performClick();
		pick.findViewById(R.id.btDefault).performClick();
		Dialog sure = Host.dialog();
		((CheckBox) sure.findViewById(R.id.checkBox1)).setChecked(true);
		sure.findViewById(R.id.button1).performClick();
		// 搬完后的对话框 (可选删除旧目录)
		Dialog done = null;
		// Up to 50 rounds of 200 ms, about 10 s, while the move runs; the predicate is never true,
		// so Host.run serves only to let time pass.
		for (int i = 0; i < 50 && done == null; i++) {
			Host.run(main, 200, a -> false);
			Dialog d = Host.dialog();
			// The done dialog is recognised by a visible checkBox2 and by not being the confirm
			// dialog.
			if (d != sure && d.findViewById(R.id.checkBox2) != null && d.findViewById(R.id.checkBox2).isShown()) done = d;
		}
		done.findViewById(R.id.button1).performClick();
		Host.settle(main);
		File now = new File(Environment.getExternalStorageDirectory(), "MyWallpapers");
		// The new root is the created folder under external storage.
		assertEquals(now, Folder.root());
		assertTrue(new File(Folder.save(), "kept.jpg").exists());
		// The settings screen now shows the new save path.
		Host.assertShows(main, Folder.save().getPath());
		// 没勾选删除旧目录: 旧的还在
		assertTrue(new File(new File(old, Folder.FOLDER_SAVE), "kept.jpg").exists());
	}

	@Test
	public void changeSourceKeepsTheChosenCategories() throws Exception {
		MainActivity main = Host.startMain();
		Host.clickMenu(main, R.string.menu_changesource);
		// 分类来自服务器; 打开分类来源, 勾选 "动物", 离开页面时存下
		main.findViewById(R.id.prefCategory).performClick();
		GridView grid = (GridView) main.findViewById(R.id.grid1);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each item view the adapter builds is itself a CheckBox bound to item i, so clicking
			// it is what the fragment records.
			CheckBox box = (CheckBox) grid.getAdapter().getView(i, null, grid);
			if ("动物".contentEquals(box.getText())) box.performClick();
		}
		Host.clickMenu(main, R.string.menu_home);
		// Reads the saved source back from the same config file the settings fragment writes.
		Api2Sources source = SettingsSourceFragment.getSource(main, new LoveConfig(main, SettingsSourceFragment.CONFIG_FILE));
		assertTrue(source.category.open);
		// Only the server's id for the ticked category, 2, is stored, and the category source is
		// marked open.
		assertArrayEquals(new int[]{2}, source.category.data);
	}

	@Test
	public void updateFromTheServerDownloadsWithProgress() throws Exception {
		MainActivity main = Host.startMain();
		// 启动时检查更新: 服务器回答 1.0 之后的新版本和说明
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(ask);
		assertEquals("1.1：新增铃声和手机壳定制", String.valueOf(Shadows.shadowOf(ask).getMessage()));
		// The neutral button is the one that starts the download of the new version.
		Host.clickDialog(DialogInterface.BUTTON_NEUTRAL);
		Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertTrue(intent.getStringExtra("url").endsWith("/apps/wallpaper-1.1.apk"));
		DownloadService service = startService(intent);
		// 同时另一个下载: 每个通知点开的是它自己的下载
		String url = intent.getStringExtra("url"), other = url.replace("wallpaper-1.1.apk", "1.apk");
		// A second download goes through the same service with start id 2; Common.downloadGen
		// builds its intent with open false.
		service.onStartCommand(Common.downloadGen(main, other, "1.apk", null, false), 0, 2);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		for (String u : new String[]{url, other})
			assertEquals(u, Shadows.shadowOf(Shadows.shadowOf(nm).getNotification(u.hashCode()).contentIntent).getSavedIntent().getStringExtra("url"));
		DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service.onBind(intent);
		// Cancelling the second download leaves only the update in the queue.
		binder.cancel(other);

		// 通知栏点开下载界面, 下载完成后它自行关闭
		Notification n = Shadows.shadowOf(nm).getNotification(url.hashCode());
		Intent progress = Shadows.shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DownloadActivity.class.getName(), progress.getComponent().getClassName());
		// Binding to DownloadService from the progress screen returns this service's binder, so
		// the screen sees this service's queue.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(main, DownloadService.class), binder);
		Activity shown = Host.start(progress);
		File saved = download();
		// 下载界面每秒问一次进度; 下载已不在队列中, 它就关闭
		for (int i = 0; i < 5 && !shown.isFinishing(); i++) Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shown.isFinishing());
		assertEquals("wallpaper-1.1.apk", saved.getName());
		// The manifest names version 1.1, so the saved file is the server's update package.
		assertTrue(manifest(saved).contains("Name: 壁纸 1.1"));
	}

	@Test
	public void upToDateAppIsNotAskedToUpdate() throws Exception {
		PackageInfo info = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// Raising the installed version code from 1 to 2 leaves the server's answer with nothing
		// newer, so no dialog appears at launch.
		info.versionCode = 2;
		MainActivity main = Host.startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// 同一检查再做一次: 服务器答了, 没有更新的版本
		Boolean[] newer = {null};
		Common.checkUpdate(main, LoveApplication.current().api2Index.more.version, n -> newer[0] = n);
		Host.run(main, 10000, a -> newer[0] != null);
		assertEquals(Boolean.FALSE, newer[0]);
	}

	@Test
	public void crashIsStoredAndPostedToTheServersSink() throws Exception {
		MainActivity main = Host.startMain();
		// 启动时 postException 把服务器的地址交给处理器; 此时没有记录, 不发送
		String sink = LoveApplication.current().api2Index.more.exception;
		assertEquals(sink, Settings.getExceptionUrl(main));
		// An empty JSON array: no report has been posted yet.
		assertEquals("[]", Host.http(sink, null));
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);

		// 线程崩溃: 存下记录, 发给服务器, 结束进程 (这里拦下退出)
		AtomicInteger exit = new AtomicInteger(-1);
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Keeps the current manager so it can be restored in the finally block.
		SecurityManager keep = System.getSecurityManager();
		// Allows every permission but refuses exit: checkExit records the status and throws, so
		// System.exit does not end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				exit.set(status);
				throw new SecurityException("exit");
			}
		});
		// 拦下退出在后台线程引起的异常, 不再当作崩溃
		AtomicInteger dropped = new AtomicInteger();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> dropped.incrementAndGet());
		try {
			Thread crash = new Thread(() -> {
				throw new IllegalStateException("boom in worker");
			});
			// The worker uses the app's handler explicitly, since the default handler has just
			// been replaced.
			crash.setUncaughtExceptionHandler(handler);
			crash.start();
			crash.join();
			// Waits until exit status 0 has been recorded and the refused exit has reached the
			// replacement handler.
			Host.run(main, 10000, a -> exit.get() == 0 && dropped.get() > 0);
		} finally {
			// Restoring both in finally keeps later tests on normal exit and on the app's own
			// handler, even if the wait fails.
			System.setSecurityManager(keep);
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(0, exit.get());
		String after = Host.http(sink, null);
		// The posted report holds the message, a memory state section, and the version name and
		// build code from the package.
		assertTrue(after, after.contains("boom in worker") && after.contains("Memory State") && after.contains("\"version\":\"1.0\"") && after.contains("\"build\":\"1\""));
		// No crash file is left in external storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "crash.txt").exists());
	}

	@Test
	public void clearCacheEmptiesTheCaches() throws Exception {
		MainActivity main = Host.startMain();
		// 缓存里有一张下载过的图片
		Files.write(CacheEx.requestFile(LoveApplication.current().api2Index.user.bgimage).toPath(), new byte[1024]);
		assertTrue(CacheEx.calculationAllCache() > 0);
		Host.clickMenu(main, R.string.menu_cache);
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Host.run(main, 10000, a -> CacheEx.calculationAllCache() == 0);
		assertEquals(0, CacheEx.calculationAllCache());
		SharedPreferences data = main.getSharedPreferences("DataCache", Context.MODE_PRIVATE);
		// Clearing also empties the DataCache preferences, not only the files.
		assertTrue(data.getAll().isEmpty());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		MainActivity main = Host.startMain();
		// clickMenu returns the screen that the menu row started.
		Activity about = Host.clickMenu(main, R.string.menu_about);
		assertTrue(about instanceof AboutActivity);
		Host.assertShows(about, "1.0");
	}

	// 设备的媒体库, 按文件路径收录 (Robolectric 自带的不收)
	public static class MediaProvider extends ContentProvider {
		/**
		 * Rows keyed by id; ids come from the row count at insert time, starting at 1.
		 */
		final Map<Long, ContentValues> rows = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new id is the count before insert plus one; the values are copied into a new
			// ContentValues before storing, so the first insert gets id 1 and a URI ending in /1.
			rows.put(rows.size() + 1L, new ContentValues(values));
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int n = rows.size();
			// Removes each row whose DATA equals args[0], ignoring the selection text; with three
			// rows and one match, 1 is returned.
			rows.values().removeIf(r -> args[0].equals(r.getAsString(MediaStore.MediaColumns.DATA)));
			return n - rows.size();
		}

		@Override
		public String getType(Uri uri) {
			ContentValues row = rows.get(ContentUris.parseId(uri));
			// The type comes from the stored MIME column; an unknown id gives null.
			return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// 安装包 (zip) 里的清单
	private static String manifest(File apk) throws IOException {
		try (ZipFile zip = new ZipFile(apk)) {
			// Reads the jar manifest inside the package as UTF-8 text.
			return new String(zip.getInputStream(zip.getEntry("META-INF/MANIFEST.MF")).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// 主界面的标签页
	private static void tab(MainActivity main, String title) throws Exception {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// Titles are CharSequences, so contentEquals compares text whatever their type.
			if (title.contentEquals(pager.getAdapter().getPageTitle(i))) {
				Host.pager(main, i);
				return;
			}
		}
		// Fails the test when no page has the given title.
		throw new AssertionError("no tab " + title);
	}

	// Android 按 startService 的 Intent 创建并启动服务
	private static DownloadService startService(Intent intent) {
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		// create() runs onCreate only; the start intent has to be delivered separately.
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
		// Delivers the intent as start id 1 with no flags, as the system would after starting the
		// service.
		service.onStartCommand(intent, 0, 1);
		return service;
	}

	// 等 DownloadService 报告 "已存到：路径", 返回那个文件
	private static File download() throws Exception {
		String prefix = "已存到：";
		// Up to 300 rounds of 50 ms, about 15 s, idling the main looper so toasts posted to it
		// appear; String.valueOf turns a missing toast into the text null.
		for (int i = 0; i < 300 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
		assertTrue(toast, toast.startsWith(prefix));
		// The file path is everything after the prefix.
		return new File(toast.substring(prefix.length()));
	}

	// 被启动的界面结束后, 把它的结果交回启动它的界面
	private static void result(Activity caller, Activity started) {
		// Takes the caller's request intent, so the started screen's result code and data reach
		// the caller for that same request.
		Intent request = Shadows.shadowOf(caller).getNextStartedActivityForResult().intent;
		Shadows.shadowOf(caller).receiveResult(request, Shadows.shadowOf(started).getResultCode(), Shadows.shadowOf(started).getResultIntent());
	}
}
