/*
 * Hosts a five-tab main screen, where each tab is an embedded activity, and owns the API root data
 * that each tab receives through MainActivity.start. The API JSON comes either from the launching
 * intent's "json" extra or, when a tab other than manage or more is shown with no data yet, from
 * Common.initApi, whose result comes back through OnInitApi. A successful parse stores the data in
 * the application, starts the current tab, runs the shortcut or update check and caches load
 * images in the background. A failure shows a retry dialog and switches to the manage tab (index
 * 3). Back presses and orientation changes are routed from here to the tabs.
 */
package com.nordebex.wallpaper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nordebex.wallpaper.controls.LoveApplication;
import com.nordebex.wallpaper.controls.MainActivity;
import com.nordebex.wallpaper.library.CacheHelper;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.HttpHelper;
import com.nordebex.wallpaper.model.ApiLoadimage;
import com.nordebex.wallpaper.model.ApiRoot;

import java.io.File;
import java.util.List;

/**
 * 主界面
 */
public class LoveWallpaperActivity extends TabActivity implements Common.OnInitApiListener, TabHost.OnTabChangeListener {

	/**
	 * Shared by three callers: onTabChanged shows it while the API loads, OnInitApi cancels it,
	 * and onProgress updates its text.
	 */
	private ProgressDialog progressDialog = null;
	private TabHost tagHost = null;
	private Tab[] radios = null;
	/**
	 * Stays null until a JSON payload parses. While it is null, selecting a tab other than manage
	 * or more triggers a new API request, and the back key does not jump to the first tab.
	 */
	private ApiRoot api = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		tagHost = getTabHost();
		tagHost.setup();

        LoveApplication.from(this).setHostActivity(this);

		// Order matters: index 0 is the home tab that the back key and the retry dialog return to,
		// index 3 is the manage tab used on failure, and the tabs at indices 3 and 4 never trigger
		// an API request.
		radios = new Tab[] {
			new Tab(R.string.main_tab_main, "start", StartActivity.class),
			new Tab(R.string.main_tab_category, "category", CategoryActivity.class),
			new Tab(R.string.main_tab_tags, "search", SearchActivity.class),
			new Tab(R.string.main_tab_manager, "manage", ManageActivity.class),
			new Tab(R.string.main_tab_more, "etc", EtcActivity.class)
		};

		for (int i = 0; i < radios.length; i++) {
			LinearLayout l1 = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.tab_header, null);
			TextView t1 = (TextView)l1.findViewById(R.id.radio1);
			t1.setText(radios[i].radio);
			// Each tab's tag is its key, so changeTabByRadio, onConfigurationChanged and
			// onTabChanged find tabs by these strings.
			tagHost.addTab(tagHost.newTabSpec(radios[i].key).setIndicator(l1).setContent(new Intent(this, radios[i].type)));
		}

		progressDialog = new ProgressDialog(this); 
		progressDialog.setTitle(R.string.waitformoment); 
		progressDialog.setMessage(this.getResources().getString(R.string.requestdata));
		progressDialog.setIndeterminate(true);

		tagHost.setOnTabChangedListener(this);

		Bundle b1 = this.getIntent().getExtras();
		// 非管理界面，并且有启动参数
		if (tagHost.getCurrentTab() != 3 && b1 != null) {
			// 解析启动时传入的接口数据
			String json = b1.getString("json");
			parseJson(json);
		}
	}

	/**
	 * The flag is cleared only after the current tab has been started. A null result or any
	 * exception up to that point therefore ends in the retry dialog and the manage tab. Exceptions
	 * from the later shortcut, update or image steps are caught and printed without that fallback.
	 */
	private void parseJson(String json) {
		boolean flag = true;
		try {
			api = JSON.parseObject(json, ApiRoot.class);
			if (api != null) {
				((LoveApplication)getApplication()).setApi(api);
				MainActivity ma = (MainActivity)this.getCurrentActivity();
				ma.start(api);
				flag = false;

				// The update check runs only when Common.addShortcut returns false.
				if (!Common.addShortcut(this)) {
					try {
						Common.checkUpdate(this, api.moreinfo.api.version, null);
					} catch (Exception e) { e.printStackTrace(); }
				}

				requestLoadimage();
			}

		} catch (Exception e) { e.printStackTrace(); }

		if (flag) {
			this.retry();
			tagHost.setCurrentTab(3);
		}
	}

	/**
	 * Does nothing unless the whole chain moreinfo.api.loadimage is present.
	 */
	private void requestLoadimage() {
		if (api != null && api.moreinfo != null && api.moreinfo.api != null && api.moreinfo.api.loadimage != null) {

			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Runs off the main thread; any failure in fetching, parsing or saving is
					// printed and otherwise ignored.
					String html = HttpHelper.requestHtml(LoveWallpaperActivity.this, api.moreinfo.api.loadimage, true);
					try {
						if (html != null) {
							List<ApiLoadimage> li = JSON.parseArray(html, ApiLoadimage.class);
							if (li != null) {
								File root = CacheHelper.getRootDir(LoveWallpaperActivity.this);
								if (root != null) {
									// Portrait images (shu) go under load/0 and landscape images
									// (heng) under load/1, each named "stime,etime"; for example,
									// stime 100 and etime 200 give the file name "100,200".
									File dir = CacheHelper.requestDir(root, "load");
									File pdir = CacheHelper.requestDir(dir, "0");
									File ldir = CacheHelper.requestDir(dir, "1");

									for (ApiLoadimage i : li) {
										String taget = String.format("%d,%d", i.stime, i.etime);
										File pfile = new File(pdir + File.separator + taget);
										// File.length() is 0 for a missing file, so a missing
										// image, or one whose length differs from the declared
										// size, is downloaded again after its cached URL is
										// cleared. A file whose length already matches is kept.
										if (pfile.length() != i.shu.size) {
											CacheHelper.clearCache(LoveWallpaperActivity.this, i.shu.url);
											HttpHelper.saveUrlToFile(LoveWallpaperActivity.this, i.shu.url, pfile);
										}

										File lfile = new File(ldir + File.separator + taget);
										if (lfile.length() != i.heng.size) {
											CacheHelper.clearCache(LoveWallpaperActivity.this, i.heng.url);
											HttpHelper.saveUrlToFile(LoveWallpaperActivity.this, i.heng.url, lfile);
										}
									}
								}
							}
						}
					} catch (Exception e) { e.printStackTrace(); }


					return null;
				}
			};
			task.execute();
		}
	}

	/**
	 * The positive button returns to the first tab. Both callers also switch to tab 3, so this is
	 * a real tab change, and onTabChanged requests the API again while api is null.
	 */
	public void retry() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.currentnetworkfail)
			.setMessage(R.string.networkfailcontent)
			.setPositiveButton(R.string.needtry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	tagHost.setCurrentTab(0);
            }})
			.setNegativeButton(R.string.crop_discard_text, null)
			.create()
			.show();
	}

	/**
	 * Callback from Common.initApi; a null html means the request failed.
	 */
	@Override
	public void OnInitApi(String html) {
		// 取消对话框
		progressDialog.cancel();

		// 解析错误（网络错误）
		if (html == null) {
			tagHost.setCurrentTab(3);
			this.retry();

		} else {
			parseJson(html);
		}
	}

	@Override
	public void onProgress(String message) {
		progressDialog.setMessage(message);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The manage tab is restarted on each resume so that it reflects the current api, which
		// may still be null.
		if (tagHost.getCurrentTab() == 3) {
			MainActivity ma = (MainActivity)this.getCurrentActivity();
			ma.start(api);
		}
	}

	/**
	 * 按标签切换tab页
	 * @param checkId tab页标签
	 */
	public void changeTabByRadio(String checkId) {
		tagHost.setCurrentTabByTag(checkId);
	}

	/**
	 * 切换tab页
	 * @param index tab页序号
	 */
	public void changeTab(int index) {
		tagHost.setCurrentTab(index);
	}

	public class Tab {
		public Tab(int r, String k, Class<?> t) {
			radio = r;
			key = k;
			type = t;
		}
		public int radio;
		public String key;
		public Class<?> type;
		public View view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is always consumed. With data loaded and another tab open, it returns to the first
		// tab; otherwise it asks for confirmation before finish().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			flag = true;

			// 如果是首页就不切换
			if (api != null && tagHost.getCurrentTab() != 0) {
				tagHost.setCurrentTab(0);
				flag = false;
			}

			if (flag) {
				new AlertDialog.Builder(this)
					.setTitle(R.string.wantexit)
					.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            		finish();
		            	}})
					.setNegativeButton(R.string.crop_discard_text, null)
					.create()
					.show();
			}
			return true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        for (int i = 0; i < radios.length; i++) {
        		// getActivity returns null for tabs that have not been opened yet, and those are
        		// skipped.
        		MainActivity ma = (MainActivity)this.getLocalActivityManager().getActivity(radios[i].key);
        		if (ma != null) {
	        		ma.orientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        		}
        }
    }

	@Override
	public void onTabChanged(String tabId) {
		// Each newly selected tab is started with the current api, even when it is null. Then, for
		// tabs other than the last two, a missing api shows the progress dialog and requests the
		// data, with this activity as both context and listener.
		MainActivity ma = (MainActivity)this.getCurrentActivity();
		ma.start(api);
		if (api == null && tabId != radios[3].key && tabId != radios[4].key) {
			progressDialog.show();
			Common.initApi(this, this);
		}
	}
}
