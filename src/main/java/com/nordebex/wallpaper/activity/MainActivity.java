/*
 * Hosts the drawer menu and one content fragment chosen from it, and handles the intents that open
 * this screen. On a fresh start it adds MenuFragment and shows Home, or auto-change settings when
 * the intent asks for it. It then starts the background work and runs any search number from the
 * intent. After recreation it restores the menu selection from saved state instead. mCurrent
 * tracks the selected menu and drives back navigation. The two mark strings feed both the menu
 * badges and the title-bar count. Results for login and the image picker are handled here; other
 * requests started by this activity go to the content fragment.
 */
package com.nordebex.wallpaper.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.ActionMenuItem;

import com.nordebex.wallpaper.AboutActivity;
import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.MenuFragment;
import com.nordebex.wallpaper.MenuFragment.Menu;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.fragment.BaseFragment;
import com.nordebex.wallpaper.fragment.FeedbackFragment;
import com.nordebex.wallpaper.fragment.HelpFragment;
import com.nordebex.wallpaper.fragment.HistoryFragment;
import com.nordebex.wallpaper.fragment.LocalFragment;
import com.nordebex.wallpaper.fragment.MainFragment;
import com.nordebex.wallpaper.fragment.MineFragment;
import com.nordebex.wallpaper.fragment.MsgFragment;
import com.nordebex.wallpaper.fragment.RequestImageFragment;
import com.nordebex.wallpaper.fragment.SearchFragment;
import com.nordebex.wallpaper.fragment.SettingsAutoChangeFragment;
import com.nordebex.wallpaper.fragment.SettingsFragment;
import com.nordebex.wallpaper.fragment.SettingsSourceFragment;
import com.nordebex.wallpaper.library.CacheEx;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.model.Api2Index;
import com.nordebex.wallpaper.oauth.OAuth;

/**
 * 主界面: 左侧抽屉为 MenuFragment, 右侧显示所选菜单的内容 Fragment。
 */
public class MainActivity extends BaseActivity implements MsgFragment.MsgCenterListener {
	/**
	 * Both codes are below 0x10000, so the last branch of onActivityResult, which takes only codes
	 * with the upper 16 bits clear, could also match them; they are checked before it.
	 */
	private static final int REQUEST_LOGIN = 0x4001;
	private static final int REQUEST_DIY = 0x4002;

	private DrawerLayout mDrawer;
	private MenuFragment mMenu;
	private Menu mCurrent;
	private String mMarkFeedback;
	private String mMarkMsgCenter;

	/**
	 * Casts the fragment's host; getActivity gives null when the fragment is not attached.
	 */
	public static MainActivity current(Fragment fragment) {
		return (MainActivity) fragment.getActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before any view or fragment is set up, because this instance is finishing.
		if (restart(getIntent())) return;
		setContentView(R.layout.activity_main);
		mDrawer = (DrawerLayout) findViewById(R.id.drawer);

		String json = getIntent().getStringExtra("json");
		// A json extra replaces the application's cached home data; without the extra the cached
		// value stays.
		if (json != null) LoveApplication.current().api2homejson = json;

		// Fragments are added only on a fresh start. After recreation the fragment manager has
		// already restored them, so the menu is looked up and the saved selection is reapplied.
		if (savedInstanceState == null) {
			mMenu = new MenuFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_layout, mMenu).commit();
			// menuSelected sets mCurrent through show, so back navigation works from the first
			// page.
			menuSelected(getIntent().getBooleanExtra("settings.auto", false) ? Menu.AutoChange : Menu.Home);
			start();
			searchNumber(getIntent());
		} else {
			mMenu = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_layout);
			mCurrent = (Menu) savedInstanceState.getSerializable("menu");
			mMenu.setSelection(mCurrent);
		}
	}

	// 启动时的后台工作: 更新检查、欢迎/加载图、广告、定时换壁纸、通知、用户和消息
	private void start() {
		Api2Index index = LoveApplication.current().api2Index;
		// The update check and the auto-wallpaper base url need the index's more section, and both
		// are skipped while it is missing.
		if (index != null && index.more != null) {
			Common.checkUpdate(this, index.more.version, null);
			SettingsSourceFragment.setBaseUrl(this, index.more.auto_wallpaper);
		}
		Common.requestAdimage(this);
		Common.requestLoadimage(this);
		Common.requestPreviewAd(this);
		Common.autochange(this);
		Common.toastNotify(this);
		Common.restoreWallpaper(this);
		LoveApplication.current().postException();
		OAuth.current().initFromUrl();
		MsgFragment.init(this, this);
	}

	// 长时间未使用(BaseActivity 带 restart 打开本界面): 从欢迎页重新加载数据
	private boolean restart(Intent intent) {
		if (intent.getBooleanExtra("restart", false)) {
			Common.launchLoveWallpaper(this);
			finish();
			return true;
		}
		return false;
	}

	private void searchNumber(Intent intent) {
		String number = intent.getStringExtra("number");
		if (Common.stringHasContent(number)) Common.search(this, number, null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (restart(intent)) return;
		String json = intent.getStringExtra("json");
		if (json != null) LoveApplication.current().api2homejson = json;
		// Unlike onCreate, a new intent without settings.auto keeps the current page.
		if (intent.getBooleanExtra("settings.auto", false)) menuSelected(Menu.AutoChange);
		searchNumber(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored so that onCreate can restore the selection after recreation; the enum value is
		// serialisable.
		outState.putSerializable("menu", mCurrent);
		super.onSaveInstanceState(outState);
	}

	public void menuSelected(Menu menu) {
		// The drawer closes for every item, including items that only start another screen or
		// dialog.
		mDrawer.closeDrawers();
		switch (menu) {
			case Home:
				show(menu, new MainFragment());
				break;
			case Search:
				show(menu, new SearchFragment());
				break;
			case IR:
				// 以图识图在搜索页中进行
				show(Menu.Search, new SearchFragment());
				// Makes the new SearchFragment the content before the simulated menu item with id
				// 0x2005 is passed to it. If search is already showing, the existing fragment
				// receives the call.
				getSupportFragmentManager().executePendingTransactions();
				content().onOptionsItemSelected(new ActionMenuItem(this, 0, 0x2005, 0, 0, getString(R.string.menu_ir)));
				break;
			case Mine:
				// When not signed in, Mine falls through to Login; onActivityResult then reopens
				// Mine once login has succeeded.
				if (OAuth.current().available()) {
					show(menu, new MineFragment());
					break;
				}
				// 未登录时转到登录
			case Login:
				OAuth.current().login(this, REQUEST_LOGIN);
				break;
			case Local:
				show(menu, new LocalFragment());
				break;
			case History:
				show(menu, new HistoryFragment());
				break;
			case MsgCenter:
				show(menu, new MsgFragment());
				break;
			case Settings:
				show(menu, new SettingsFragment());
				break;
			case AutoChange:
				show(menu, new SettingsAutoChangeFragment());
				break;
			case ChangeSource:
				show(menu, new SettingsSourceFragment());
				break;
			case Helper:
				show(menu, new HelpFragment());
				break;
			case Feedback:
				show(menu, new FeedbackFragment());
				break;
			case ReqImages:
				show(menu, new RequestImageFragment());
				break;
			case LockWallpaper:
				startActivity(new Intent(this, com.nordebex.wallpaper.live.lock.Launcher.class));
				break;
			case MultiWallpaper:
				startActivity(new Intent(this, com.nordebex.wallpaper.live.multi.Launcher.class));
				break;
			case OneClick:
				ShortCutActivity.create(this);
				break;
			case Cache:
				// The cache size is computed in bytes and passed in megabytes; e.g. 5242880 bytes
				// is passed as 5.0.
				Common.alert(this).setTitle(R.string.clear_cache)
						.setMessage(getString(R.string.main_cache_ask, CacheEx.calculationAllCache() / 1024f / 1024f))
						.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Common.clearAllCache(MainActivity.this);
							}
						}).setNegativeButton(R.string.cancel, null).create().show();
				break;
			case Diy:
				// 先选一张图片, 再进入 DIY
				startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), getString(R.string.menu_diy)), REQUEST_DIY);
				break;
			case About:
				startActivity(new Intent(this, AboutActivity.class));
				break;
			default:
				// None, ImageText, Weather, DownManager, BAIDU: 没有对应的界面
				break;
		}
	}

	/**
	 * mCurrent and the drawer selection update even when the same page is kept, so they always
	 * match the last choice. For example, picking Home while MainFragment is showing does not
	 * recreate it.
	 */
	private void show(Menu menu, Fragment fragment) {
		mCurrent = menu;
		mMenu.setSelection(menu);
		// 已在显示同一页时保留它
		if (content() != null && content().getClass() == fragment.getClass()) return;
		getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
	}

	private Fragment content() {
		return getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	public void setMarkFeedback(String mark) {
		mMarkFeedback = mark;
		refreshMarks();
	}

	public void setMarkMsgCenter(String mark) {
		mMarkMsgCenter = mark;
		refreshMarks();
	}

	@Override
	public void onMsgCenterHasNewMessage(int newCount) {
		// A count of zero or less clears the badge rather than showing 0.
		setMarkMsgCenter(newCount > 0 ? String.valueOf(newCount) : null);
	}

	private void refreshMarks() {
		// 菜单的列表建立之后才能设置角标
		if (mMenu.getView() != null) {
			mMenu.get(Menu.Feedback).mark = mMarkFeedback;
			mMenu.get(Menu.MsgCenter).mark = mMarkMsgCenter;
			mMenu.refreshList();
		}
		// 标题栏显示两者之和, 提示打开菜单
		int count = 0;
		// Marks are numeric strings: feedback 2 and messages 3 give a title mark of 5, and null or
		// empty marks count as zero.
		for (String mark : new String[]{mMarkFeedback, mMarkMsgCenter}) {
			if (Common.stringHasContent(mark)) count += Integer.parseInt(mark);
		}
		setMark(count > 0 ? String.valueOf(count) : null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on resume because the menu's list may not have existed when the marks were
		// set.
		refreshMarks();
	}

	@Override
	protected void onHomeClick() {
		Fragment fragment = content();
		// A BaseFragment that consumes the home click leaves the drawer alone; otherwise the click
		// toggles the drawer.
		if (!(fragment instanceof BaseFragment && ((BaseFragment) fragment).onHomeClick())) {
			if (mDrawer.isDrawerOpen(GravityCompat.START)) mDrawer.closeDrawers();
			else mDrawer.openDrawer(GravityCompat.START);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the drawer first, then returns to Home, and leaves the activity only from
		// Home.
		if (mDrawer.isDrawerOpen(GravityCompat.START)) {
			mDrawer.closeDrawers();
		} else if (mCurrent != Menu.Home) {
			menuSelected(Menu.Home);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Mine is shown only if the login left a usable session.
		if (requestCode == REQUEST_LOGIN) {
			if (OAuth.current().available()) menuSelected(Menu.Mine);
		} else if (requestCode == REQUEST_DIY) {
			// A cancelled pick, missing data, or a uri that Common.getFileFromUri turns into null
			// opens nothing.
			String path = resultCode == RESULT_OK && data != null ? Common.getFileFromUri(this, data.getData()) : null;
			if (path != null) Common.goDiy(this, new java.io.File(path), 0);
		} else if ((requestCode >> 16) == 0 && content() != null) {
			// 内容 Fragment 以本界面发起的请求(登录、头像等)转给它处理
			content().onActivityResult(requestCode, resultCode, data);
		}
	}
}
