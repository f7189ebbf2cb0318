/*
 * Adds sync and refresh actions to a favourites list screen. Refresh clears mData and requests the
 * intent's "url" again. Sync first asks the sync-state address whether syncing may start. If it
 * may, a background task walks every page of the list, starting at that url and following each
 * page's next link, and keeps the items whose saved image file is empty or absent. The user then
 * confirms, and one BackgroundService intent is started for each kept item.
 */
package com.nordebex.wallpaper.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.download.BackgroundService;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2List;
import com.nordebex.wallpaper.model.Api2Sync;
import com.nordebex.wallpaper.wallpaper.WallpaperStatic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 收藏
 */
public class FavsActivity extends TagActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 4098 (sync) and 4097 (refresh) are the ones onOptionsItemSelected tests for.
		MenuItemCompat.setShowAsAction(menu.add(0, 4098, 0, "同步").setIcon(R.drawable.menubar_sync), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		MenuItemCompat.setShowAsAction(menu.add(0, 4097, 0, R.string.refresh).setIcon(R.drawable.menubar_refresh), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 4097) {
			mData.clear();
			request(getIntent().getStringExtra("url"));
		} else if (item.getItemId() == 4098) {
			// 同步
			startSync();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void startSync() {
		setBusy(true, true);
		// 验证是否开始同步
		JsonEx.parseUrlAsync(LoveApplication.current().api2Index.user.sync_state, 
				Api2Sync.class, new JsonEx.OnJsonParsedListener<Api2Sync>() {
					@Override
					public void OnJsonParsed(String url, Api2Sync sync) {
						// Stays true unless the server allows syncing, so a null reply and a
						// refusal both clear the busy state here; once syncing starts, sync()
						// manages the busy state instead.
						boolean isbreak = true;
						
						if (sync != null) {
							if (sync.sync) {
								isbreak = false;
								sync();
							} else {
								Common.showMessage(FavsActivity.this, sync.info);
							}
						}
						
						if (isbreak) {
							setBusy(false);
						}
					}
				});
	}
	
	// 同步
	private void sync() {
		setBusy(true, true);
		new AsyncTask<Void, Void, List<Api2Item>>() {
			@Override
			protected List<Api2Item> doInBackground(Void... params) {
				// 获取所有的
				List<Api2Item> result = new ArrayList<Api2Item>();
				String url = getIntent().getStringExtra("url");
				// Runs off the UI thread with one request per page. It stops when a page has no
				// next link or a request fails, and the items gathered so far are still returned.
				while (Common.stringHasContent(url)) {
					Api2List list = JsonEx.parseUrl(url, Api2List.class);
					if (list != null) {
						// 下一页
						url = (list.link != null)? list.link.next : null;
						// 找出没有下载的
						for (Api2Item item : list.data) {
							// Items without a key are skipped because the local file path comes
							// from the key. File.length() is 0 for a missing file, so absent and
							// empty files both count as not downloaded.
							if (Common.stringHasContent(item.key)) {
								File target = WallpaperStatic.getSaveImageFile(item.key);
								if (target.length() <= 0) {
									// 待下载
									result.add(item);
								}
							}
						}
					} else {
						// 请求失败时停止
						url = null;
					}
				}
				return result;
			}
			@Override
			protected void onPostExecute(final List<Api2Item> result) {
				// Busy is cleared before sync(result) shows its confirmation dialog or its notice.
				setBusy(false);
				sync(result);
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	// 询问并下载本地没有的壁纸
	private void sync(final List<Api2Item> data) {
		// An empty list, e.g. every favourite already saved locally, skips the dialog and only
		// shows a notice.
		if (data.size() > 0) {
			// 询问是否开始下载
			Common.alert(this).setTitle("壁纸同步")
				.setMessage(String.format("共有%d张壁纸需要下载.", data.size()))
				.setPositiveButton("开始同步", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 提交服务执行
						for (Api2Item item : data) {
							 Intent intent = new Intent(FavsActivity.this, BackgroundService.class);
							 // Only image and key are copied into a fresh item, so the JSON in the
							 // "data" extra carries just those two fields.
							 Api2Item temp = new Api2Item();
							 temp.image = item.image;
							 temp.key = item.key;
							 // 要下载的项
							 intent.putExtra("data", JsonEx.toJSONString(temp));
							 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							 // 启动服务
							 startService(intent);
						}
					}
				}).setNegativeButton(R.string.cancel, null)
			.create().show();
		} else {
			// 提示已经在手机中了
			Common.showMessage(this, "你收藏中的壁纸已经在您的本地目录中了。");
		}
	}
	
}
