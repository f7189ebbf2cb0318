/*
 * Search screen: typed queries, a tag cloud, a search history and a grayscale image lookup. The
 * tag cloud is fetched asynchronously into animated chips, and OnJsonParsed clears the busy flag
 * and later starts the shake detector. The busy flag stops a second fetch from starting while one
 * is running. The history is kept newest-first under the "search.history" config, and the static
 * helpers read and rewrite it whole. A picked image is shrunk, turned gray, saved as JPEG and
 * passed to TagActivity. Delayed work goes through mHandler, which onDestroyView clears together
 * with stopping the detector.
 */
package com.nordebex.wallpaper.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.SearchTagActivity;
import com.nordebex.wallpaper.activity.TagActivity;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.ImageEx;
import com.nordebex.wallpaper.library.ImageInfo;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.JsonEx.OnJsonParsedListener;
import com.nordebex.wallpaper.library.LoveConfig;
import com.nordebex.wallpaper.library.ScreenHelper;
import com.nordebex.wallpaper.library.ShakeDetector;
import com.nordebex.wallpaper.library.ShakeDetector.OnShakeListener;
import com.nordebex.wallpaper.model.Api2Tag;
import com.nordebex.wallpaper.oauth.OAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class SearchFragment extends BaseFragment implements
		OnJsonParsedListener<Api2Tag[]>, OnClickListener, OnLongClickListener,
		OnShakeListener {
	/**
	 * Moves the query to the front of the stored history and keeps at most 30 entries, e.g.
	 * [a,b,c] plus "b" becomes [b,a,c]. Load or save failures are only printed.
	 */
	public static void addQueryToHistory(Context context, String query) {
		try {
			LoveConfig config = new LoveConfig(context, "search.history");
			String[] array = config.get("history", String[].class, null);
			ArrayList<String> list = new ArrayList<String>();
			if (array != null) {
				Collections.addAll(list, array);
			}
			// indexOf matches with equals, so every exact copy is removed and the query ends up
			// stored once.
			while (true) {
				int pos = list.indexOf(query);
				if (pos < 0)
					break;
				list.remove(pos);
			}
			list.add(0, query);
			// Drops the oldest entries from the tail until 30 remain.
			while (list.size() > 30) {
				list.remove(list.size() - 1);
			}
			config.set("history", list);
			config.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the history newest first, or null when none is stored or reading fails, so callers
	 * must handle null.
	 */
	public static String[] getQueryHistory(Context context) {
		String[] ss = null;
		try {
			LoveConfig config = new LoveConfig(context, "search.history");
			ss = config.get("history", String[].class, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ss;
	}

	/**
	 * Removes every exact copy of the query and keeps the others in order. If the query is absent,
	 * the same list is written back.
	 */
	public static void removeQueryFromHistory(Context context, String query) {
		try {
			LoveConfig config = new LoveConfig(context, "search.history");
			String[] array = config.get("history", String[].class, null);
			ArrayList<String> list = new ArrayList<String>();
			if (array != null) {
				Collections.addAll(list, array);
			}
			while (true) {
				int pos = list.indexOf(query);
				if (pos < 0)
					break;
				list.remove(pos);
			}
			config.set("history", list);
			config.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearQueryHistory(Context context) {
		try {
			LoveConfig config = new LoveConfig(context, "search.history");
			config.remove("history");
			config.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onHomeClick() {
		return Common.hideSoftInput(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The shake threshold depends on whether ScreenHelper reports a large screen. The detector
		// is only registered here: OnJsonParsed starts it, and onDestroyView stops it.
		if (ScreenHelper.isScreenLarge4(getActivity()))
			mshakeDetector = new ShakeDetector(getActivity(), 800);
		else
			mshakeDetector = new ShakeDetector(getActivity(), 1290);
		mshakeDetector.registerOnShakeListener(this);

		getActivity().setTitle(R.string.menubar_search);
		View view = inflater.inflate(R.layout.activity_search, null);

		if (view != null) {
			final EditText txKey = (EditText) view.findViewById(R.id.txKey);
			txKey.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Only the IME search action with non-blank trimmed text is consumed. Any
					// other case returns false, so the editor handles it normally.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						String key = txKey.getEditableText().toString().trim();
						if (key.length() > 0) {
							Common.hideSoftInput(getActivity());
							Intent intent = new Intent(getActivity(),
									SearchTagActivity.class);
							intent.putExtra("query", key);
							// onActivityResult only acts on REQUEST_IMAGE_GRAY, so nothing is done
							// with the result for 0x1001.
							startActivityForResult(intent, 0x1001);
							return true;
						}
					}
					return false;
				}
			});

			final ImageButton btnSearch = (ImageButton) view
					.findViewById(R.id.btnSearch);
			btnSearch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same rule as the editor action: text that is blank after trimming does
					// nothing.
					String key = txKey.getEditableText().toString().trim();
					if (key.length() > 0) {
						Common.hideSoftInput(getActivity());
						Intent intent = new Intent(getActivity(),
								SearchTagActivity.class);
						intent.putExtra("query", key);
						startActivityForResult(intent, 0x1001);
					}
				}
			});

			final ImageButton btnClear = (ImageButton) view
					.findViewById(R.id.btnClear);
			btnClear.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					txKey.setText(null);
				}
			});
		}
		return view;
	}

	ShakeDetector mshakeDetector;

	@Override
	public void onDestroyView() {
		// Cancels any pending busy reset, detector start or shake reload, so none of them runs
		// against a destroyed view.
		mHandler.removeCallbacksAndMessages(null);
		mshakeDetector.stop();
		mshakeDetector.unregisterOnShakeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			// setBusy(true) stays on until OnJsonParsed posts setBusy(false). Any exception here
			// is swallowed and leaves the cloud empty.
			String url = LoveApplication.current().api2Index.tag.cloud;
			setBusy(true);
			JsonEx.parseUrlAsync(url, Api2Tag[].class, this);
		} catch (Exception e) {
		}
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Styles a chip, adds it, then scales it from 0 to full size about its center over 500 ms. The
	 * overshoot makes it pass full size briefly before settling.
	 */
	private void addNewTextToView(ViewGroup group, TextView text) {
		float textSize = getResources().getDimension(
				R.dimen.lw_text_size_subtitle);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		int color0 = ContextCompat.getColor(getActivity(), R.color.summary);
		text.setTextColor(color0);
		text.setBackgroundResource(R.drawable.list_item_tag_background);
		group.addView(text);
		ScaleAnimation sa = new ScaleAnimation(0f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		sa.setDuration(500);
		sa.setInterpolator(new OvershootInterpolator());
		text.startAnimation(sa);
	}

	/**
	 * History chips carry the query string as their tag and open the search without asking for a
	 * result.
	 */
	private OnClickListener hisClick = new OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), SearchTagActivity.class);
			intent.putExtra("query", (String) view.getTag());
			startActivity(intent);
		}
	};

	/**
	 * Rebuilds the history chips from scratch on every call. The heading text2 is visible only
	 * when at least one entry exists.
	 */
	private void refreshHistory() {
		ViewGroup view2 = (ViewGroup) findViewById(R.id.view2);
		view2.removeAllViews();
		String[] histroy = getQueryHistory(getActivity());
		if (histroy != null && histroy.length > 0) {
			for (String tag : histroy) {
				TextView text = new TextView(getActivity());
				text.setText(tag);
				text.setTag(tag);
				text.setOnClickListener(hisClick);
				text.setOnLongClickListener(this);
				addNewTextToView(view2, text);
				// The check runs after adding, so the loop stops once a 31st chip has been added.
				if (view2.getChildCount() > 30)
					break;
			}
			findViewById(R.id.text2).setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.text2).setVisibility(View.GONE);
	}

	/**
	 * Cloud chips carry their Api2Tag as the view tag, which onClick casts back. A null result
	 * adds nothing but still clears the busy flag. Because refresh and shake both stop the
	 * detector before fetching, the next shake can only be detected 2000 ms after each load
	 * finishes.
	 */
	@Override
	public void OnJsonParsed(String url, Api2Tag[] result) {
		if (result != null) {
			ViewGroup view1 = (ViewGroup) findViewById(R.id.view1);
			for (Api2Tag tag : result) {
				TextView text = new TextView(getActivity());
				text.setText(tag.name);
				text.setTag(tag);
				text.setOnClickListener(this);
				addNewTextToView(view1, text);
				// The same 31-chip cap as in refreshHistory.
				if (view1.getChildCount() > 30)
					break;
			}
		}
		mHandler.postDelayed(new Runnable() {
			public void run() {
				setBusy(false);
			}
		}, 100);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mshakeDetector.start();
			}
		}, 2000);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items already in the menu before adding refresh as an action, then
		// clear-history and search-no in the overflow. The ids must match onOptionsItemSelected.
		menu.clear();
		MenuItemCompat.setShowAsAction(
				menu.add(0, 0x2004, 0, R.string.refresh)
						.setIcon(R.drawable.refresh),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(
				menu.add(0, 0x2003, 0, R.string.search_clear_history),
				MenuItemCompat.SHOW_AS_ACTION_NEVER);
		MenuItemCompat.setShowAsAction(
				menu.add(0, 0x2002, 0, R.string.search_no),
				MenuItemCompat.SHOW_AS_ACTION_NEVER);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0x2003:
			clearQueryHistory(getActivity());
			refreshHistory();
			break;
		case 0x2005:
			if (OAuth.current().loginVipAsk(getActivity(), 0x3001, "使用以图识图")) {
				openImageChooser();
			}
			break;
		case 0x2004:
			// The busy check blocks overlapping fetches. The detector is stopped and the chips
			// emptied before the fetch, and OnJsonParsed restarts the detector.
			if (!isBusy()) {
				mshakeDetector.stop();
				ViewGroup view1 = (ViewGroup) findViewById(R.id.view1);
				view1.removeAllViews();
				String url = LoveApplication.current().api2Index.tag.cloud;
				setBusy(true);
				JsonEx.parseUrlAsync(url, Api2Tag[].class, this);
			}
			break;
		case 0x2002:
			Common.searchNo(getActivity());
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	static final int REQUEST_IMAGE_GRAY = 0x2001;

	/**
	 * The picked JPEG comes back to onActivityResult under REQUEST_IMAGE_GRAY.
	 */
	void openImageChooser() {
		Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT)
				.setType("image/jpeg");
		Intent pickIntent = Intent.createChooser(getContentIntent, "请选择");
		startActivityForResult(pickIntent, REQUEST_IMAGE_GRAY);
	}

	/**
	 * Scales so the shorter side is at most 400 px and never enlarges: a 1200x800 source gives
	 * s=0.5 and a 600x400 result, while 300x200 gives s=2, clamped to 1. RGB_565 keeps no alpha.
	 * When gray is true, saturation 0 removes all color.
	 */
	public static Bitmap toGray(Bitmap source, boolean gray) {
		int width = source.getWidth();
		int height = source.getHeight();

		float s = 400.0f
				/ (source.getWidth() < source.getHeight() ? source.getWidth()
						: source.getHeight());
		if (s > 1f)
			s = 1f;

		// The int casts truncate, so a fractional size rounds down.
		final Bitmap grayBmp = Bitmap.createBitmap((int) (width * s),
				(int) (height * s), Bitmap.Config.RGB_565);
		final Canvas c = new Canvas(grayBmp);
		final Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setAntiAlias(true);
		if (gray) {
			final ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			final ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(f);
		}
		c.drawBitmap(source, new Rect(0, 0, width, height), new RectF(0, 0,
				width * s, height * s), paint);
		return grayBmp;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == REQUEST_IMAGE_GRAY) {
				// A cancelled chooser can give null data. The exception is swallowed by the outer
				// catch, so nothing happens.
				Uri dataUri = data.getData();
				if (dataUri != null) {
					String scheme = dataUri.getScheme();
					String photoPath = null;
					// File URIs are read directly, while content URIs are copied by
					// Common.saveContent into a randomly named cache file. Other schemes, or a
					// failed copy, leave photoPath null and nothing happens.
					if (scheme != null) {
						if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
							photoPath = dataUri.getPath();
						} else if (scheme
								.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
							File outFile = new File(Folder.cache(), UUID
									.randomUUID().toString());
							if (Common.saveContent(getActivity(), dataUri,
									outFile)) {
								photoPath = outFile.getPath();
							}
						}
					}
					if (photoPath != null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						ImageInfo info = ImageEx.handle(photoPath);
						if (info != null) {
							// Integer division on the shorter side, e.g. 3000x2000 gives
							// 2000/400=5, which BitmapFactory rounds down to a power of two. A
							// shorter side under 400 gives 0, which is clamped to 1, so the image
							// decodes at full size.
							int size = info.width < info.height ? info.width
									: info.height;
							options.inSampleSize = size / 400;
						}
						if (options.inSampleSize < 1)
							options.inSampleSize = 1;
						Bitmap bmpOrigin = BitmapFactory.decodeFile(photoPath,
								options);
						Bitmap bmpGray = toGray(bmpOrigin, true);
						bmpOrigin.recycle();
						File outFile = new File(Folder.cache(), UUID
								.randomUUID().toString());
						try {
							FileOutputStream fos = new FileOutputStream(outFile);
							// Saved at JPEG quality 75. If writing fails, photoPath keeps the
							// ungrayed source path and TagActivity still opens with it.
							bmpGray.compress(Bitmap.CompressFormat.JPEG, 75, fos);
							fos.close();
							photoPath = outFile.getPath();
						} catch (Exception e) {
							e.printStackTrace();
						}
						bmpGray.recycle();
						startActivity(new Intent(getActivity(),
								TagActivity.class).putExtra("ir_file",
								photoPath));
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View view) {
		// Only tag-cloud chips use this listener, so the tag is always an Api2Tag.
		Api2Tag tag = (Api2Tag) view.getTag();
		Intent intent = new Intent(getActivity(), TagActivity.class);
		intent.putExtra("url", tag.url);
		intent.putExtra("name", tag.name);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		// Rebuilt on every resume, so history changed while the fragment was hidden shows up.
		refreshHistory();
		super.onResume();
	}

	@Override
	public boolean onLongClick(View v) {
		// Only history chips have this listener, and their tag is the query string. Returning true
		// consumes the long press, so the click listener does not also fire.
		final String tag = (String) v.getTag();
		if (tag != null) {
			Common.alert(getActivity()).setTitle("删除记录")
					.setMessage(String.format("要删除%s吗？", tag))
					.setPositiveButton(R.string.delete,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									removeQueryFromHistory(getActivity(), tag);
									refreshHistory();
								}
							}).setNegativeButton(R.string.cancel, null).create().show();
		}
		return true;
	}

	/**
	 * Shared queue for the delayed busy reset, detector start and shake reload. onDestroyView
	 * empties it.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Runs the same reload as the refresh menu item, and also hides the keyboard and vibrates for
	 * 50 ms.
	 */
	private Runnable shakeRunnable = new Runnable() {

		@Override
		public void run() {
			if (!isBusy()) {
				mshakeDetector.stop();
				Common.hideSoftInput(getActivity());
				Vibrator vibrator = (Vibrator) getActivity().getSystemService(
						Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);
				ViewGroup view1 = (ViewGroup) findViewById(R.id.view1);
				view1.removeAllViews();
				String url = LoveApplication.current().api2Index.tag.cloud;
				setBusy(true);
				JsonEx.parseUrlAsync(url, Api2Tag[].class, SearchFragment.this);
			}
		}
	};
	
	@Override
	public void onShake() {
		// Debounces shakes: each shake reschedules the reload, so a burst of shakes causes one
		// reload 500 ms after the last one.
		mHandler.removeCallbacks(shakeRunnable);
		mHandler.postDelayed(shakeRunnable, 500);
	}
}
