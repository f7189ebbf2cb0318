/*
 * Drives the app's games end to end under Robolectric, against one content server that the class
 * rule starts for all three tests in the class. Each test opens a game from the main screen
 * through Host and plays it with touch events sent to the game's views. It then checks the result
 * dialog and the screens that the server's answers fill. The swap-puzzle solver reads the board
 * from each tile's layout margins and puts tiles in place one slot at a time. Dialogs are found
 * through Robolectric's latest-dialog shadows, so each check reads whichever dialog was shown
 * last.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordebex.wallpaper.activity.GameActivity;
import com.nordebex.wallpaper.activity.GamePrizeActivity;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.activity.PreviewInfoActivity;
import com.nordebex.wallpaper.controls.SliderPagerAdapter;
import com.nordebex.wallpaper.game.HttpUtil;
import com.nordebex.wallpaper.game.Main;
import com.nordebex.wallpaper.game.PictureLayout;
import com.nordebex.wallpaper.game.PuzzleBase;
import com.nordebex.wallpaper.game.PuzzleSwap;
import com.nordebex.wallpaper.game.flipcard.FlipCardActivity;
import com.nordebex.wallpaper.game.flipcard.FlipCardEndless;
import com.nordebex.wallpaper.model.Api2Game;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2Tag;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The games from the browse tab and the home slider: the puzzle with its score and ranking, the puzzle events, the flip-card game. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/**
	 * One server instance is started before the first test and stopped after the last, so every
	 * test in this class talks to the same server.
	 */
	@ClassRule
	public static final ExternalResource server = Host.server();

	@Test
	public void puzzlePlayedToTheEndPostsItsScoreAndTheRankingShowsIt() throws Exception {
		// 浏览 → 拼图游戏 → 热门拼图 → 图片详情 → 菜单 "拼图" → 拼图首页 → 交换式
		Activity front = Host.tile(Host.startMain(), R.string.home_puzzle, GameActivity.class);
		// hotList settles GameActivity first, so the HTTP pools have been quiet for a second
		// before the hot list is read.
		ListView hot = hotList((GameActivity) front);
		int first = 0;
		while (!(hot.getAdapter().getItem(first) instanceof Api2Item)) first++;
		hot.performItemClick(null, first, first);
		front = Host.settle(front, PreviewInfoActivity.class, 15000);
		front.findViewById(R.id.btMenu).performClick();
		// The detail menu is a dialog, so its ListView is searched in the dialog's decor view, and
		// the puzzle entry is matched by its row text.
		clickRow(Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), front.getString(R.string.preview_menu_puzzle));
		front = Host.settle(front, Main.class, 15000);
		front.findViewById(R.id.easy).performClick();
		// Waiting for getTimeMillSecond() > 0, and not just for a PuzzleSwap in front, means the
		// game's timer is already counting when solve starts tapping.
		PuzzleSwap game = (PuzzleSwap) Host.run(front, 15000, a -> a instanceof PuzzleSwap && ((PuzzleBase) a).getTimeMillSecond() > 0);

		int steps = solve(game);
		AlertDialog done = waitAlert(game, "排名");
		String text = String.valueOf(Shadows.shadowOf(done).getMessage());
		// The step count that solve kept must equal the one the app reports.
		assertTrue(text, text.contains("步数：" + steps) && text.contains("排名：1"));

		// 重新开始: 新的一局从服务器取到这张图的第一名, 即刚才的成绩
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The predicate needs a different instance from game, so the restarted board is waited for
		// rather than the finished one.
		Activity again = Host.run(game, 15000, a -> a != game && Host.screenText(a).contains("玩家：游客"));
		Host.assertShows(again, "最少步数：" + steps);

		// 只记录 4x4 的成绩: 选 3x3 玩完只显示成绩, 不提交
		again.finish();
		front.findViewById(R.id.count).performClick();
		Host.clickItem(0);
		// Idling after the list pick lets the chosen size take effect before easy is tapped again.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		front.findViewById(R.id.easy).performClick();
		// The a != again test skips the earlier restarted board, so the wait ends only on the
		// newly started one.
		PuzzleSwap small = (PuzzleSwap) Host.run(front, 15000, a -> a instanceof PuzzleSwap && a != again && ((PuzzleBase) a).getTimeMillSecond() > 0);
		int smallSteps = solve(small);
		text = String.valueOf(Shadows.shadowOf(waitAlert(small, "你的成绩")).getMessage());
		// The message must end with the step count in parentheses and carry no ranking text.
		assertTrue(text, text.endsWith("(" + smallSteps + "步)") && !text.contains("排名"));
	}

	@Test
	public void eventsListTheirPrizesAndRankingsWithReplays() throws Exception {
		MainActivity main = Host.startMain();
		// 活动榜上先有一条: 起始 1,0,2,...,15, 交换前两格, 1.5 秒
		byte[] replay = new byte[16 + 6];
		// Traced: i = 0 gives 1, i = 1 gives 0, and every later i gives itself, so the first 16
		// bytes read 1, 0, 2, …, 15.
		for (int i = 0; i < 16; i++) replay[i] = (byte) (i < 2 ? 1 - i : i);
		replay[17] = 1;
		replay[18] = (byte) 0xDC;
		replay[19] = 0x05;
		// play builds the body for image ev1: play type 1, 1 step, 1 second. The answer's
		// headcount must be 1.
		assertEquals(1, post(main, LoveApplication.current().api2Index.game.puzzle.event.set_score, "ev1", play("ev1", 1, 1, 1, replay)).headcount);

		// 首页轮播的 "有奖拼图"
		slide(main.getWindow().getDecorView(), "puzzle_event").performClick();
		GameActivity games = (GameActivity) Host.settle(main, GameActivity.class, 20000);
		String tab = Host.screenText(games);
		// 进行中的活动在前, 公告显示在顶部; 已结束的显示 "活动结束"
		assertTrue(tab, tab.contains("冬日拼图赛进行中") && tab.indexOf("冬日拼图赛\n") < tab.indexOf("秋色拼图赛"));
		assertTrue(tab, tab.contains("参与活动") && tab.contains("活动结束"));

		AdapterView<?> grid = Host.find(games, GridView.class);
		grid.performItemClick(null, 0, 0);
		Activity prize = Host.settle(games, GamePrizeActivity.class, 10000);
		Host.assertShows(prize, "每种玩法前三名：壁纸会员月卡", "按用时排名", "交换式 第1名 游客", "1秒(1步)");
		assertTrue(prize.findViewById(R.id.button1).isEnabled());

		// 点排行看回放: 按记录的顺序和步子自己走完
		ListView list = Host.find(prize, ListView.class);
		// Tapping list row 1 must start a PuzzleSwap whose timer runs; the run predicate checks
		// both.
		list.performItemClick(null, 1, 1);
		assertTrue(Host.run(prize, 15000, a -> a instanceof PuzzleSwap && ((PuzzleBase) a).getTimeMillSecond() > 0) instanceof PuzzleSwap);
		AlertDialog done = null;
		// The replay plays in looper time, so the clock is moved a second at a time, up to five
		// seconds, with a check for the replay dialog's title after each step.
		for (int i = 0; i < 5 && done == null; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			done = latestAlert("拼图复盘");
		}
		assertNotNull("replay ended", done);
		// The replay's result must match the score posted above: 1 second, 1 step.
		assertEquals("复盘成绩：1秒(1步)", String.valueOf(Shadows.shadowOf(done).getMessage()));

		// 冬冬是已结束活动的第一名: "我的奖品" 列出奖品, 兑奖给出卡号
		Host.signIn(games, "冬冬", false);
		Host.pager(games, 2);
		// After signing in as another user and turning to page 2, MineFragment's list must hold
		// exactly one prize row.
		ListView prizes = Host.fragment(games.getSupportFragmentManager(), GameActivity.MineFragment.class).getListView();
		assertEquals(1, prizes.getCount());
		// The row is built from the adapter with no convertView, rather than taken from the
		// ListView's children, and its button1 is clicked.
		prizes.getAdapter().getView(0, null, prizes).findViewById(R.id.button1).performClick();
		// Settling waits for the HTTP work the click started before the latest alert is read.
		Host.settle(games, GameActivity.class, 10000);
		assertTrue(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("面值：90天"));
	}

	@Test
	public void flipCardRoundPostsItsScore() throws Exception {
		Activity front = Host.tile(Host.startMain(), R.string.home_flipcard, FlipCardActivity.class);
		// run polls until button1 is enabled before it is tapped.
		front = Host.run(front, 20000, a -> a.findViewById(R.id.button1).isEnabled());
		front.findViewById(R.id.button1).performClick();
		FlipCardEndless game = (FlipCardEndless) Host.run(front, 10000, a -> a instanceof FlipCardEndless && visibleCards((FlipCardEndless) a).size() > 0);

		// 翻开一对相同的牌, 再不管它, 直到牌摆满这一局结束
		List<View> cards = visibleCards(game);
		View a = cards.get(0), b = null;
		// Faces compare by Bitmap identity, so cards match only when their image views hold the
		// same Bitmap object; the last match in the list is kept.
		for (View c : cards) if (c != a && face(c) == face(a)) b = c;
		assertNotNull("a pair is dealt", b);
		tap(game.findViewById(R.id.frame1), a);
		tap(game.findViewById(R.id.frame1), b);
		AlertDialog done = null;
		// Each pass moves looper time 8 seconds and then polls up to 3 wall-clock seconds for a
		// dialog titled 完成; twelve passes allow 96 seconds of looper time.
		for (int i = 0; i < 12 && done == null; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
			Host.run(game, 3000, x -> latestAlert("完成") != null);
			done = latestAlert("完成");
		}
		assertNotNull("round ended", done);
		String text = String.valueOf(Shadows.shadowOf(done).getMessage());
		// The two taps are the two steps the message must show.
		assertTrue(text, text.contains("(2步)") && text.contains("你的排名：1"));

		// 局终后离开再回来: 再次到点发牌不能崩溃
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
		// Nine seconds of looper time let any scheduled deal run; the test passes if nothing
		// throws.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
	}

	/**
	 * Values are formatted in unescaped, so key must hold no quotes; Base64 output uses only
	 * letters, digits, +, / and =, which need no JSON escaping.
	 */
	private static String play(String key, int type, int steps, int time, byte[] replay) {
		return String.format("{\"image_id\":\"%s\",\"play_type\":%d,\"step_score\":%d,\"time_score\":%d,\"replay\":\"%s\"}",
				key, type, steps, time, Base64.getEncoder().encodeToString(replay));
	}

	// 用游戏自己的 HttpUtil 提交
	private static Api2Game post(Activity front, String url, String key, String play) throws Exception {
		HttpUtil http = new HttpUtil(url, url);
		http.setKey(key);
		// A lambda cannot assign a local, so the callback stores the answer in a one-element
		// array; run turns the looper until it is set, for up to 10 seconds.
		Api2Game[] got = new Api2Game[1];
		http.setRank(play, r -> got[0] = r);
		Host.run(front, 10000, a -> got[0] != null);
		assertNotNull(got[0]);
		return got[0];
	}

	/**
	 * Depth-first search for a pager with a SliderPagerAdapter. Each page is selected without
	 * animation, and the pager's children are checked for an Api2Tag of the type. The result is
	 * null when nothing matches.
	 */
	private static View slide(View v, String type) {
		if (v instanceof ViewPager && ((ViewPager) v).getAdapter() instanceof SliderPagerAdapter) {
			ViewPager pager = (ViewPager) v;
			for (int i = 0; i < pager.getAdapter().getCount(); i++) {
				pager.setCurrentItem(i, false);
				for (int j = 0; j < pager.getChildCount(); j++) {
					Object tag = pager.getChildAt(j).getTag();
					if (tag instanceof Api2Tag && type.equals(((Api2Tag) tag).type)) return pager.getChildAt(j);
				}
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = slide(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	private static ListView hotList(GameActivity games) throws Exception {
		Host.settle(games, GameActivity.class, 10000);
		return Host.fragment(games.getSupportFragmentManager(), GameActivity.HotFragment.class).getListView();
	}

	/**
	 * The first row whose text contains title is clicked; if no row matches, an AssertionError is
	 * thrown.
	 */
	private static void clickRow(AdapterView<?> list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, (ViewGroup) list);
			if (Host.text(row).contains(title)) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Plays the swap puzzle through taps on the board: each slot in turn gets its tile. Returns the steps. */
	private static int solve(PuzzleSwap game) {
		ViewGroup lay = Host.find(game, PictureLayout.class);
		RelativeLayout grid = (RelativeLayout) lay.getChildAt(1);
		// n is the board's side: 16 tiles give n = 4.
		int n = (int) Math.sqrt(grid.getChildCount()), steps = 0;
		for (int slot = 0; slot < n * n; slot++) {
			// The board is read again for every slot, because each swap moves tiles.
			int[] board = board(grid, n);
			// Relies on each tile's id being its home slot. Earlier slots already hold their own
			// tiles, so the tile wanted here lies at some later from.
			if (board[slot] == slot) continue;
			int from = 0;
			while (board[from] != slot) from++;
			tap(lay, grid, n, slot);
			tap(lay, grid, n, from);
			// Trace for 1, 0, 2, …: slot 0 holds tile 1, tile 0 is found at 1, slots 0 and 1 are
			// tapped, one step; every later slot is already right.
			steps++;
		}
		return steps;
	}

	// slot -> tile id, read from where the board placed each tile
	private static int[] board(RelativeLayout grid, int n) {
		int[] board = new int[n * n];
		for (int i = 0; i < grid.getChildCount(); i++) {
			View tile = grid.getChildAt(i);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tile.getLayoutParams();
			// The row is topMargin / height and the column is leftMargin / width. For example, n =
			// 4, 100-pixel tiles, top 200 and left 100 give slot 2 × 4 + 1 = 9.
			board[lp.topMargin / lp.height * n + lp.leftMargin / lp.width] = tile.getId();
		}
		return board;
	}

	private static void tap(ViewGroup lay, View grid, int n, int slot) {
		Rect r = new Rect();
		grid.getHitRect(r);
		// The cell centre is left + (2c + 1) × w / (2n). For slot 9 with n = 4, column 1 gives
		// left + 3w/8 and row 2 gives top + 5h/8. The coordinates are in lay's space, taken from
		// grid's hit rect.
		touch(lay, r.left + (slot % n * 2 + 1) * r.width() / (2f * n), r.top + (slot / n * 2 + 1) * r.height() / (2f * n));
	}

	private static void tap(View frame, View card) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) card.getLayoutParams();
		// The card's centre comes from its margins, in frame's coordinates.
		touch(frame, lp.leftMargin + lp.width / 2f, lp.topMargin + lp.height / 2f);
	}

	private static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 10 ms apart, make one tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static List<View> visibleCards(FlipCardEndless game) {
		ViewGroup frame = (ViewGroup) game.findViewById(R.id.frame1);
		List<View> cards = new ArrayList<View>();
		// A missing frame1 yields an empty list, so the caller's size check keeps polling.
		for (int i = 0; frame != null && i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i).getVisibility() == View.VISIBLE) cards.add(frame.getChildAt(i));
		}
		return cards;
	}

	private static Object face(View card) {
		return ((BitmapDrawable) ((ImageView) card.findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	private static AlertDialog latestAlert(String title) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when there is no alert, it is hidden or its title differs, so callers can
		// poll.
		return d != null && d.isShowing() && title.contentEquals(Shadows.shadowOf(d).getTitle()) ? d : null;
	}

	private static AlertDialog waitAlert(Activity front, String message) throws Exception {
		AlertDialog[] got = new AlertDialog[1];
		Host.run(front, 15000, a -> {
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			// Once got[0] is set it is kept, even if a later dialog replaces it.
			if (d != null && d.isShowing() && String.valueOf(Shadows.shadowOf(d).getMessage()).contains(message)) got[0] = d;
			return got[0] != null;
		});
		assertNotNull("dialog with " + message, got[0]);
		return got[0];
	}
}
