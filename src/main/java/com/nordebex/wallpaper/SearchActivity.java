/*
 * Loads tags as JSON from the tag-search endpoint given in an ApiRoot and shows them packed into
 * rows of one to three randomly styled buttons; tapping a button opens TagsActivity with that
 * tag's URL. A host calls start, which records the URL and loads only while the list is empty. The
 * refresh button clears the list and calls reset again. reset runs the request on an AsyncTask
 * and, back on the UI thread, groups the parsed tags into arrays appended to data, the list that
 * RandamAdapter reads. The refresh button is unclickable while a load runs.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nordebex.wallpaper.controls.MainActivity;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.CacheHelper;
import com.nordebex.wallpaper.library.HttpHelper;
import com.nordebex.wallpaper.model.ApiRoot;
import com.nordebex.wallpaper.model.ApiTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SearchActivity extends Activity implements MainActivity{
	private String url = null;
	private ProgressDialog dialog;
	private List<ApiTag.Tag[]> data;
	private RandamAdapter adapter;
	private RotateAnimation animation = null;
	private View button = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.running_face_detection));

		ListView listView = (ListView) findViewById(R.id.listView1);
		data = new ArrayList<ApiTag.Tag[]>();
		adapter = new RandamAdapter(this, data, R.layout.search_tag);
		listView.setAdapter(adapter);
		// A transparent selector, so rows show no highlight; clicks are handled by the buttons
		// inside each row.
		listView.setSelector(new ColorDrawable(0));

		final ImageButton imageButton = (ImageButton) findViewById(R.id.imageButton1);
		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		button = findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				data.clear();
				adapter.notifyDataSetChanged();
				reset();
			}
		});

		// One full turn around the view's centre, linear because the interpolator returns its
		// input, every 500 ms and without end until reset's callback clears it.
		animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(float input) {
				return input;
			}
		});
		animation.setDuration(500);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
	}

	public void start(ApiRoot api) {
		if (api != null) {
			url = api.tagsearch.api.tags;
			// 获取数据
			if (data.size() <= 0) {
				reset();
			}
		}
	}

	public void reset() {
		button.setClickable(false);
		final View view = findViewById(R.id.imageView1);
		final TextView textView = (TextView) findViewById(R.id.textView1);
		textView.setText(R.string.loading);
		view.startAnimation(animation);
		CacheHelper.clearCache(this, url);
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return HttpHelper.requestHtml(SearchActivity.this,params[0], true);
			}

			@Override
			protected void onPostExecute(String result) {
				// The button, label and animation are restored whether or not a body came back; a
				// null result leaves the list empty.
				button.setClickable(true);
				textView.setText(R.string.refresh);
				view.clearAnimation();
				if (result != null) {
					try {
						ApiTag tag = JSON.parseObject(result,ApiTag.class);
						Random rand = new Random(System.currentTimeMillis());
						final int count = tag.data.size();
						int i = 0;
						// Tags are cut into consecutive rows of 1 to 3, each length drawn at
						// random and clamped to what remains. Example: 5 tags with draws of 3 and
						// then 3 give rows of 3 and 2.
						while (i < count) {
							int size = rand.nextInt(3) + 1;
							if (i + size > count) {
								size = count - i;
							}
							ApiTag.Tag[] item = new ApiTag.Tag[size];
							int j = 0;
							while (j < size) {
								if (i < count) {
									item[j] = tag.data.get(i);
									j++;
									i++;
								} else {
									break;
								}
							}
							data.add(item);
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
					super.onPostExecute(result);
				}
			}
		};
		task.execute(url);
	}

	protected class RandamAdapter extends BaseAdapter<ApiTag.Tag[]> {
		private Random rand = null;

		public RandamAdapter(Activity context, List<ApiTag.Tag[]> data, int resource) {
			super(context, data, resource);
			rand = new Random(System.currentTimeMillis());
		}

		/**
		 * One listener serves every button. It reads the tag URL that getView stores in the
		 * clicked button's view tag.
		 */
		private View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SearchActivity.this, TagsActivity.class);
				intent.putExtra("url", v.getTag().toString());
				startActivity(intent);
			}
		};

		/**
		 * Each row view carries a Controls holder in its tag, so recycled views skip the lookups
		 * and listener setup. Buttons past the array's length are set to GONE, so a row with 2
		 * tags shows two buttons.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Controls ctrl = null;
			if (convertView == null) {
				convertView = mInflater.inflate(resourceId, parent, false);
				ctrl = new Controls();
				convertView.setTag(ctrl);
				ctrl.text[0] = (Button) convertView.findViewById(R.id.button1);
				ctrl.text[1] = (Button) convertView.findViewById(R.id.button2);
				ctrl.text[2] = (Button) convertView.findViewById(R.id.button3);

				ctrl.text[0].setClickable(true);
				ctrl.text[0].setOnClickListener(listener);
				ctrl.text[1].setClickable(true);
				ctrl.text[1].setOnClickListener(listener);
				ctrl.text[2].setClickable(true);
				ctrl.text[2].setOnClickListener(listener);
			} else {
				ctrl = (Controls) convertView.getTag();
			}
			ApiTag.Tag[] item = (ApiTag.Tag[]) getItem(position);
			for (int i = 0; i < 3; i++) {
				if (i < item.length) {
					ctrl.text[i].setVisibility(View.VISIBLE);
					ctrl.text[i].setText(item[i].name); 
					// Colour and size are drawn again on every bind, so a row's look changes when
					// it scrolls back into view. Hue ranges from 0 to 359, saturation from 0.5 to
					// 1.5 clamped to 1, and value from 0 to 1. Text size ranges from 12 to 21.
					float[] hsv = new float[] { rand.nextInt(360), (float) rand.nextFloat() + 0.5f, (float) rand.nextFloat() };
					if (hsv[1] > 1) {
						hsv[1] = 1;
					}
					ctrl.text[i].setTextColor(Color.HSVToColor(hsv));
					ctrl.text[i].setTextSize(rand.nextInt(10) + 12);
					ctrl.text[i].setTag(item[i].url);
				} else {
					ctrl.text[i].setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		private class Controls {
			public Button text[] = new Button[3];
		}
	}

	public void orientation(boolean isLandscape) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super leaves back presses unconsumed here and skips the
		// default Activity back handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
