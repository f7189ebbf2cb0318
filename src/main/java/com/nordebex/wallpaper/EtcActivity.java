/*
 * Builds a grid of extra entries (auto change, feedback, one-key shortcut, update check,
 * recommended apps, share, cache clearing, about) and routes each tap to another activity or
 * action. Each entry's drawable id is also its identity in the click switch. The hosting component
 * hands in server data through start(ApiRoot). Until start has been given a non-null moreinfo, the
 * feedback, update and recommended entries do nothing when tapped. The grid uses one column when
 * the screen is taller than wide and two otherwise, and orientation() later resets that count from
 * a flag.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.nordebex.wallpaper.controls.MainActivity;
import com.nordebex.wallpaper.library.CacheHelper;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.MessageDialog;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.ApiRoot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EtcActivity extends Activity implements MainActivity {

	private ApiRoot.MoreInfo moreinfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.etc);

		// Each map holds the keys "title" and "picture", which the SimpleAdapter below binds to
		// textView1 and img.
		final ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		String[] array = { getResources().getString(R.string.changeauto), getResources().getString(R.string.feedback),
				getResources().getString(R.string.changeonekey), getResources().getString(R.string.update),
				getResources().getString(R.string.recommendapp), getResources().getString(R.string.shareapp),
				getResources().getString(R.string.clear_cache), getResources().getString(R.string.about) };
		// Must stay index-parallel to array, so that picture[i] is the icon for array[i].
		Integer[] picture = { R.drawable.etc_auto, R.drawable.etc_chat, R.drawable.etc_one_key, R.drawable.etc_update,
				R.drawable.etc_app, R.drawable.etc_sharebyerweima, R.drawable.etc_clean, R.drawable.etc_about };

		String channel = Common.getChannel(this);
		for (int i = 0; i < array.length; i++) {
			// channel "11" does not show the recommended apps entry
			if (channel.equalsIgnoreCase("11") && picture[i] == R.drawable.etc_app) {
				continue;
			} else {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("title", array[i]);
				map.put("picture", picture[i]);
				data.add(map);
			}
		}

		// One wait dialog is created here and reused by both the update check and cache clearing.
		final MessageDialog waitDialog = MessageDialog.makeWaitDialog(this, null);

		// For example, 1280x720 pixels gives 2 columns and 720x1280 gives 1.
		int cols = 1;
		Size dispsize = Common.getPixels(this);
		if (dispsize.x > dispsize.y) {
			cols = 2;
		}

		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.etc_item, new String[] { "title", "picture" },
				new int[] { R.id.textView1, R.id.img });

		GridView gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setNumColumns(cols);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
				Map<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
				// The switch is on the drawable id, not the position, because dropping the
				// recommended entry for channel "11" shifts every later position by one.
				switch ((Integer) map.get("picture")) {
				case R.drawable.etc_auto:
					startActivity(new Intent(EtcActivity.this, AutoChangeActivity.class));
					break;
				case R.drawable.etc_chat:
					if (moreinfo != null) {
						Intent intent = new Intent(EtcActivity.this, FeedbackActivity.class);
						intent.putExtra("feedback", moreinfo.api.feedback);
						startActivity(intent);
					}
					break;
				case R.drawable.etc_one_key:
					startActivity(new Intent(EtcActivity.this, ShortCutActivity.class));
					break;
				case R.drawable.etc_update:
					if (moreinfo != null) {
						// The dialog is shown before the check starts, and OnFinish cancels it
						// whether or not a newer version was found.
						waitDialog.show();
						Common.checkUpdate(EtcActivity.this, moreinfo.api.version, new Common.UpdateListener() {
							@Override
							public void OnFinish(boolean newer) {
								waitDialog.cancel();
							}
						});
					}
					break;
				case R.drawable.etc_app:
					if (moreinfo != null) {
						Intent intent = new Intent(EtcActivity.this, RecommendApp.class);
						intent.putExtra("url", moreinfo.api.recommend);
						startActivity(intent);
					}
					break;
				case R.drawable.etc_sharebyerweima:
					startActivity(new Intent(EtcActivity.this, ShareByErweima.class));
					break;
				case R.drawable.etc_about:
					startActivity(new Intent(EtcActivity.this, AboutActivity.class));
					break;
				case R.drawable.etc_clean:
					// For example, 3,145,728 bytes gives kb 3072, which is not below 1024, so mb
					// is 3.00 and the message reads 3.00MB; 512,000 bytes gives 500.00KB.
					long cache = CacheHelper.calculationAllCache(EtcActivity.this);
					double kb = cache / 1024;
					String msg;
					if (kb < 1024) {
						msg = String.format("您当前的缓存是: %.2fKB,是否清理?", kb);
					} else {
						double mb = kb / 1024;
						msg = String.format("您当前的缓存是: %.2fMB,是否清理?", mb);
					}
					new AlertDialog.Builder(EtcActivity.this).setTitle(R.string.clear_cache).setMessage(msg)
							.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Clearing runs only after the user confirms; the negative
									// button has a null listener, so it just dismisses.
									CacheHelper.clearAllCache(EtcActivity.this, waitDialog);
								}
							}).setNegativeButton(R.string.crop_discard_text, null).create().show();
				}
			}
		});
	}

	@Override
	public void start(ApiRoot api) {
		// The first non-null api wins, and later calls never replace moreinfo.
		if (api != null && moreinfo == null) {
			moreinfo = api.moreinfo;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For back this returns false, so the event is not consumed here.
		boolean intercept = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back is left to the hosting activity
		} else {
			intercept = super.onKeyDown(keyCode, event);
		}
		return intercept;
	}

	@Override
	public void orientation(boolean landscape) {
		// Uses the same column rule as onCreate, but takes the landscape flag instead of measuring
		// pixels.
		int cols = 1;
		if (landscape) {
			cols = 2;
		}

		GridView gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setNumColumns(cols);
	}
}
