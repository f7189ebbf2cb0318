/*
 * Robolectric tests that start the main screen, click through its browsing flows and check what
 * each screen shows, using native graphics so that views get real sizes. One content server, held
 * in a static field, serves every test in the class. Each test starts MainActivity through Host,
 * triggers a click or menu action, then waits with Host.settle until the expected activity class
 * is in front. It then compares the item names read from the list adapters with fixed expected
 * lists in server order. The helpers below read action-bar titles, pager tab titles, the visible
 * pager page and the latest dialog, so the assertions stay short.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItem;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredExGridView;
import com.nordebex.wallpaper.activity.DailyActivity;
import com.nordebex.wallpaper.activity.ListActivity;
import com.nordebex.wallpaper.activity.LuckyActivity;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.activity.PreviewFullActivity;
import com.nordebex.wallpaper.activity.PreviewInfoActivity;
import com.nordebex.wallpaper.activity.SearchTagActivity;
import com.nordebex.wallpaper.activity.SmartActivity;
import com.nordebex.wallpaper.activity.SubjectActivity;
import com.nordebex.wallpaper.activity.SubjectsActivity;
import com.nordebex.wallpaper.activity.TagActivity;
import com.nordebex.wallpaper.activity.TopActivity;
import com.nordebex.wallpaper.activity.UserFollowActivity;
import com.nordebex.wallpaper.fragment.MainCategoryFragment;
import com.nordebex.wallpaper.fragment.SearchFragment;
import com.nordebex.wallpaper.library.ImageRecyclerAdapter;
import com.nordebex.wallpaper.model.Api2Category;
import com.nordebex.wallpaper.model.Api2Color;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2Tag;
import com.qq.e.ads.banner.BannerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.server.ContentServer;
import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Browsing from the main screen against the stand-in server: categories and lists, the browse tiles, smart picks, detail, full screen, search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {

	/**
	 * Reassigned when the lucky-draw test stops and restarts the server, so stopServer always
	 * stops whichever instance is current.
	 */
	private static ContentServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		server = ContentServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	// 主界面的"浏览"页, 分类已载入
	private static MainCategoryFragment browse(MainActivity main) throws Exception {
		// Switches the home pager to its second page, then looks the category fragment up among
		// the content fragment's child fragments rather than the activity's.
		Host.pager(main, 1);
		return Host.fragment(Host.content(main).getChildFragmentManager(), MainCategoryFragment.class);
	}

	// 分页控件当前显示的页
	private static Fragment primary(FragmentManager fm) {
		// Takes the first attached fragment with a view and a user-visible hint, so it relies on
		// the pager marking only its current page as visible.
		for (Fragment f : fm.getFragments()) {
			if (f != null && f.getUserVisibleHint() && f.getView() != null) return f;
		}
		// Callers do not check for null; if no page qualifies they fail with a
		// NullPointerException on getView.
		return null;
	}

	// 标题栏的文字
	private static String title(Activity a) {
		// Only works on AppCompatActivity screens whose action bar uses a custom view containing
		// R.id.title.
		return ((TextView) ((AppCompatActivity) a).getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
	}

	// 列表中图片的名称
	private static List<String> names(RecyclerView list) {
		List<String> r = new ArrayList<String>();
		// Reads the adapter's data list, not the laid-out children, so items not yet bound still
		// count, as with the 24 ranking entries after a load-more.
		for (Api2Item item : ((ImageRecyclerAdapter) list.getAdapter()).data()) r.add(item.name);
		return r;
	}

	private static RecyclerView list(Activity a) {
		return Host.find(a, RecyclerView.class);
	}

	// 分页界面 (ListActivity, TopActivity) 当前页的图片列表
	private static RecyclerView page(Activity a) {
		// Finds the first RecyclerView inside the current pager page; a screen without such a page
		// fails with a NullPointerException.
		return Host.find(primary(((FragmentActivity) a).getSupportFragmentManager()).getView(), RecyclerView.class);
	}

	private static String tabTitles(Activity a) {
		ViewPager vp = (ViewPager) a.findViewById(R.id.pager);
		StringBuilder sb = new StringBuilder();
		// Joins the titles with single spaces and trims the trailing one; three tabs give "最新 热门
		// 子分类".
		for (int i = 0; i < vp.getAdapter().getCount(); i++) sb.append(vp.getAdapter().getPageTitle(i)).append(' ');
		return sb.toString().trim();
	}

	// 正显示的询问框的标题为 title; 关掉它
	private static void asked(Context c, int title, String message) {
		// Checks the most recently created alert dialog, which must still be showing. Dismissing
		// it afterwards keeps later checks from finding it open.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals(c.getString(title), Shadows.shadowOf(ask).getTitle().toString());
		assertEquals(message, Shadows.shadowOf(ask).getMessage().toString());
		ask.dismiss();
	}

	@Test
	public void categoryListShowsItsItemsTagsAndColoursAndOpensTheDetail() throws Exception {
		MainActivity main = Host.startMain();
		MainCategoryFragment f = browse(main);
		StaggeredExGridView grid = Host.find(f.getView(), StaggeredExGridView.class);
		// Stays -1 when no category has that name; adapter positions that return null are skipped.
		int at = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object o = grid.getAdapter().getItem(i);
			if (o != null && "动物".equals(((Api2Category) o).name)) at = i;
		}
		assertTrue("category 动物 shown", at >= 0);
		// Passes the position as both position and id.
		grid.performItemClick(null, at, at);
		ListActivity list = (ListActivity) Host.settle(main, ListActivity.class, 10000);
		assertEquals("动物", title(list));
		assertEquals("最新 热门 子分类", tabTitles(list));
		assertEquals("[柴犬微笑, 黑猫夜行, 海边海鸥, 林间小鹿, 雪地白狐, 橘猫午睡]", names(page(list)).toString());

		// 热门: 按下载数
		Host.pager(list, 1);
		// The 热门 tab orders the same six images by download count.
		assertEquals("[柴犬微笑, 橘猫午睡, 黑猫夜行, 雪地白狐, 林间小鹿, 海边海鸥]", names(page(list)).toString());

		// 子分类: 分类里的标签, 点开为这个分类中带这个标签的图
		Host.pager(list, 2);
		// On the sub-category tab the fragment's root view is the grid itself.
		StaggeredExGridView subs = (StaggeredExGridView) primary(list.getSupportFragmentManager()).getView();
		for (int i = 0; i < subs.getAdapter().getCount(); i++) {
			// The click happens inside the loop without a break, so a later match would click
			// again.
			if ("猫".equals(((Api2Tag) subs.getAdapter().getItem(i)).name)) subs.performItemClick(null, i, i);
		}
		Activity cats = Host.settle(list, ListActivity.class, 10000);
		assertEquals("猫", title(cats));
		assertEquals("[黑猫夜行, 橘猫午睡]", names(page(cats)).toString());
		cats.finish();
		// The sub-category list is closed and the first tab chosen before the colour filter is
		// applied.
		Host.pager(list, 0);

		// 颜色筛选: 只剩这种颜色的图, 热门页去掉
		list.onOptionsItemSelected(new ActionMenuItem(list, 0, 0x1001, 0, 0, "颜色"));
		// The menu item is built by hand with id 0x1001 and passed straight to
		// onOptionsItemSelected, so no real options menu is needed; the colour grid is found in
		// the latest dialog.
		GridView colors = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid1);
		int orange = -1;
		for (int i = 0; i < colors.getAdapter().getCount(); i++) {
			if ("chengse".equals(((Api2Color) colors.getAdapter().getItem(i)).name)) orange = i;
		}
		colors.performItemClick(null, orange, orange);
		Host.settle(list, ListActivity.class, 10000);
		// After a colour is picked, the tab set changes: the first tab becomes the colour filter
		// and 热门 disappears.
		assertEquals("颜色筛选 子分类", tabTitles(list));
		assertEquals("[柴犬微笑, 橘猫午睡]", names(page(list)).toString());

		// 详情: 编号和计数; 广告位收起 (替身不填充); "查看更多" 取来更多标签; 点两下全屏; 下拉返回
		LoveApplication.current().api2Index.app_recommend_detail_sdk = 1;
		page(list).getChildAt(0).performClick();
		Activity preview = Host.settle(list, PreviewInfoActivity.class, 10000);
		Host.assertShows(preview, "4870", "1044");
		// The pager page is found by its tag, which is the Api2Item object itself taken from the
		// list's adapter.
		View shown = Host.find(preview, ViewPager.class).findViewWithTag(((ImageRecyclerAdapter) page(list).getAdapter()).data().get(0));
		TextView tags = (TextView) shown.findViewById(R.id.tags);
		ViewGroup banner = (ViewGroup) shown.findViewById(R.id.bannerContainer);
		assertTrue(banner.getChildAt(0) instanceof BannerView);
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals("点击查看更多相关壁纸：狗，暖色，查看更多>>", tags.getText().toString());
		Spanned spans = (Spanned) tags.getText();
		ClickableSpan[] links = spans.getSpans(0, spans.length(), ClickableSpan.class);
		// The last clickable span is the "查看更多>>" link; after the fetch the tag line is rebuilt
		// with every related tag and without the link.
		links[links.length - 1].onClick(tags);
		Host.settle(preview, PreviewInfoActivity.class, 10000);
		assertEquals("点击查看更多相关壁纸：狗，暖色，猫，夜景，海，鸟，冷色，森林", tags.getText().toString());

		View image = shown.findViewById(R.id.image1);
		// The first single tap clears the hint layer; only the following double tap opens the
		// full-screen view.
		tap(preview, image, 1); // 第一次打开时的提示层
		tap(preview, image, 2);
		Activity full = Host.settle(preview, PreviewFullActivity.class, 10000);
		assertTrue(full instanceof PreviewFullActivity);
		assertNotNull(Host.find(full, PhotoView.class));
		full.finish();
		// Lets the looper run briefly so the detail page is back in front before the swipe.
		Host.run(preview, 100, a -> false);
		long t = SystemClock.uptimeMillis();
		// A drag from y 10 to y 400, 390 px downward over 200 ms, should finish the detail page.
		shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
		shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
		assertTrue(preview.isFinishing());

		// 回到浏览页: 刚打开的分类排到最前
		f.onResume();
		// After onResume the first item past the grid's header rows is the category just opened.
		assertEquals("动物", ((Api2Category) grid.getAdapter().getItem(grid.getHeaderViewsCount())).name);
	}

	// 在 v 的中心点 n 下, 每下间隔 100 ms
	private static void tap(Activity a, View v, int n) {
		// getLocationOnScreen gives the top-left corner; a view at (0, 100) sized 1080 by 600 is
		// tapped at (540, 400).
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		for (int i = 0; i < n; i++) {
			long t = SystemClock.uptimeMillis();
			a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
			// Advancing the looper 100 ms between taps keeps two taps well inside Android's
			// default 300 ms double-tap timeout.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@Test
	public void browseTilesOpenDailySubjectsRankingsLuckAndImageText() throws Exception {
		MainActivity main = Host.startMain();
		browse(main);

		// 每日: 每天一页, 新的在前; 点开为当天的图片
		Activity daily = Host.tile(main, R.string.home_date, DailyActivity.class);
		// One tab per day, newest first, with 30 pages in all.
		assertTrue(tabTitles(daily).startsWith("12-14 12-13 12-12"));
		assertEquals(30, ((ViewPager) daily.findViewById(R.id.pager)).getAdapter().getCount());
		daily.findViewById(R.id.linear1).performClick();
		Activity day1 = Host.settle(daily, TagActivity.class, 10000);
		assertEquals("[柠檬黄]", names(list(day1)).toString());

		// 专题列表, 点开一个专题
		Activity subjects = Host.tile(main, R.string.home_theme, SubjectsActivity.class);
		GridView grid = (GridView) Host.find(subjects, GridView.class);
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity subject = Host.settle(subjects, SubjectActivity.class, 10000);
		assertEquals("夜色温柔", title(subject));
		assertEquals("[星空草原, 黑猫夜行, 城市夜景, 霓虹灯牌, 暮光紫]", names(list(subject)).toString());
		Host.assertShows(subject, "夜晚的城市与星空");

		// 排行: 下载数从多到少
		Activity top = Host.tile(main, R.string.home_top, TopActivity.class);
		assertEquals("近期下载排行 近期收藏排行", tabTitles(top));
		RecyclerView downs = page(top);
		// Only the top three positions by download count are checked.
		assertEquals("[柴犬微笑, 橘猫午睡, 红玫瑰]", names(downs).subList(0, 3).toString());
		// Scrolling to position 11 makes the list load more, after which it holds 24 items.
		downs.scrollToPosition(11);
		Host.settle(top, TopActivity.class, 10000);
		assertEquals(24, names(downs).size());

		// 试试手气: 服务器不通时问是否重试; 一页随机的图, 再试一次换一页
		server.stop();
		// The server is stopped before the tile is opened, so the first fetch fails and a
		// network-failure dialog appears.
		Activity lucky = Host.tile(main, R.string.home_try, LuckyActivity.class);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.str_network_failed), Shadows.shadowOf(failed).getTitle().toString());
		// The new server must be running before the retry button is pressed.
		server = ContentServer.start();
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(lucky, LuckyActivity.class, 10000);
		RecyclerView luck = list(lucky);
		List<String> first = names(luck);
		assertEquals(12, first.size());
		ArrayList<View> retry = new ArrayList<View>();
		// The retry control is found by its visible text; the first match is clicked.
		lucky.getWindow().getDecorView().findViewsWithText(retry, lucky.getString(R.string.lucky_lucky_retry), View.FIND_VIEWS_WITH_TEXT);
		retry.get(0).performClick();
		Host.settle(lucky, LuckyActivity.class, 10000);
		// Compares the whole list, so any change in content or order passes.
		assertNotEquals(first, names(luck));

		// 网友分享, 上传达人
		assertEquals("网友分享", title(Host.tile(main, "网友分享", TagActivity.class)));
		assertEquals("上传达人", title(Host.tile(main, "上传达人", UserFollowActivity.class)));

		// 图文
		Activity it = Host.tile(main, R.string.menu_image_text, PreviewInfoActivity.class);
		Host.assertShows(it, it.getString(R.string.preview_no, "15"));
	}

	@Test
	public void smartPicksAskForSignInThenShowTheUsersPicks() throws Exception {
		MainActivity main = Host.startMain();
		browse(main);
		// Signed out, the tile leaves MainActivity in front and asks for sign-in instead of
		// opening SmartActivity.
		Host.tile(main, R.string.home_smart, MainActivity.class);
		asked(main, R.string.menu_str_login, "查看猜你喜欢需要先登录");

		// The boolean is false here and true only in the image-search test, where the VIP gate
		// must open.
		Host.signIn(main, "冬冬", false);
		Activity smart = Host.tile(main, R.string.home_smart, SmartActivity.class);
		assertEquals(main.getString(R.string.home_smart), title(smart));
		// 数据里的冬冬收藏了橘猫午睡: 同为动物、又有猫或暖色标签的在前
		assertEquals("[柴犬微笑, 黑猫夜行, 林间小鹿]", names(list(smart)).subList(0, 3).toString());
	}

	@Test
	public void searchShowsTheTagCloudFindsTagsAndLooksUpNumbers() throws Exception {
		MainActivity main = Host.startMain();
		Host.clickMenu(main, R.string.menu_search);
		SearchFragment search = (SearchFragment) Host.content(main);
		ViewGroup cloud = (ViewGroup) search.getView().findViewById(R.id.view1);
		assertEquals(13, cloud.getChildCount());
		// 摇一摇: 重新取标签云
		search.onShake();
		// The looper runs for 700 ms before the wait, so the reload started by the shake has time
		// to begin.
		Host.run(main, 700, a -> false);
		Host.settle(main, MainActivity.class, 10000);
		assertEquals(13, cloud.getChildCount());
		for (int i = 0; i < cloud.getChildCount(); i++) {
			// contentEquals compares the TextView's CharSequence with the tag name.
			if ("猫".contentEquals(((TextView) cloud.getChildAt(i)).getText())) cloud.getChildAt(i).performClick();
		}
		Activity cats = Host.settle(main, TagActivity.class, 10000);
		assertEquals("[黑猫夜行, 橘猫午睡]", names(list(cats)).toString());

		// 搜索词: 匹配的标签和图片, 记入搜索历史
		((EditText) search.getView().findViewById(R.id.txKey)).setText("海");
		search.getView().findViewById(R.id.btnSearch).performClick();
		Activity found = Host.settle(main, SearchTagActivity.class, 10000);
		// A found tag shows its name with the image count on a second line.
		Host.assertShows(found, "海\n(3)");
		EditText key = (EditText) found.findViewById(R.id.txKey);
		// The history lists the latest search first, so the searches 猫, 海, 雪人 are stored as 雪人, 海,
		// 猫.
		for (String k : new String[] { "猫", "海", "雪人" }) {
			key.setText(k);
			found.findViewById(R.id.btnSearch).performClick();
			Host.settle(found, SearchTagActivity.class, 10000);
		}
		Host.assertShows(found, found.getString(R.string.search_empty, "雪人"));
		assertArrayEquals(new String[] { "雪人", "海", "猫" }, SearchFragment.getQueryHistory(main));
		// 点一张找到的图: 打开这个词的图片列表中的那一张
		key.setText("海");
		found.findViewById(R.id.btnSearch).performClick();
		Host.settle(found, SearchTagActivity.class, 10000);
		GridView images = (GridView) found.findViewById(R.id.grid1);
		// Clicks the second found image, which opens the preview at image number 25.
		images.performItemClick(images.getChildAt(1), 1, 1);
		Activity sea = Host.settle(found, PreviewInfoActivity.class, 10000);
		Host.assertShows(sea, main.getString(R.string.preview_no, "25"));

		// 按编号查找: 一张时打开预览, 否则列出编号以它开头的图片
		RoboMenu menu = new RoboMenu(main);
		// Fills a RoboMenu from the fragment so numberDialog can look up item 0x2002 without an
		// action bar menu.
		search.onCreateOptionsMenu(menu, main.getMenuInflater());
		Dialog number = numberDialog(search, menu);
		((EditText) number.findViewById(R.id.txKey)).setText("12");
		// A number with exactly one match, 12, opens its preview; the prefix 2 later lists 11
		// images.
		number.findViewById(R.id.btnSearch).performClick();
		Activity one = Host.settle(main, PreviewInfoActivity.class, 10000);
		Host.assertShows(one, main.getString(R.string.preview_no, "12"));
		number = numberDialog(search, menu);
		((EditText) number.findViewById(R.id.txKey)).setText("2");
		number.findViewById(R.id.btnSearch).performClick();
		Activity twos = Host.settle(main, TagActivity.class, 10000);
		assertEquals(11, names(list(twos)).size());
	}

	// 搜索页菜单的"按编号查找": 输入框稍后弹出
	private static Dialog numberDialog(SearchFragment search, Menu menu) {
		// The menu item must exist in the menu built by the test.
		search.onOptionsItemSelected(menu.findItem(0x2002));
		return Host.dialog();
	}

	@Test
	public void imageSearchIsForVipUsersAndFindsTheNearestColours() throws Exception {
		MainActivity main = Host.startMain();
		Host.clickMenu(main, R.string.menu_ir);
		// Three states share one message: signed out asks for sign-in, signed in without VIP asks
		// for the VIP check, and a VIP user gets no dialog.
		asked(main, R.string.menu_str_login, "使用以图识图需要开通会员");
		Host.signIn(main, "冬冬", false);
		Host.clickMenu(main, R.string.menu_ir);
		asked(main, R.string.str_vip_check, "使用以图识图需要开通会员");

		Host.signIn(main, "冬冬", true);
		Host.clickMenu(main, R.string.menu_ir);
		// Relies on asked having dismissed the earlier dialogs; otherwise this check would see
		// them as still showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// 选了一张白色的图
		File white = Host.picture(main.getCacheDir(), "white.jpg", 0xFFFFFFFF, 500, 500);
		// Delivers it to the fragment under request code 0x2001, which skips the system picker.
		Host.content(main).onActivityResult(0x2001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(white)));
		Activity result = Host.settle(main, TagActivity.class, 15000);
		// The two whitest images come first.
		assertEquals("[白色雏菊, 雪地白狐]", names(list(result)).subList(0, 2).toString());
	}
}
