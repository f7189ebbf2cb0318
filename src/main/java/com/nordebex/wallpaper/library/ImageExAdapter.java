/*
 * Binds each Api2Item to a list_item row: it picks a column width from the parent grid, starts a
 * thumbnail load through BitmapTask, and fills the tag text, favourite and download counts and
 * buttons. Each row keeps a Controls holder as its view tag, and that holder is passed to
 * BitmapTask as the callback parameter, so onStart, onProgress and onComplete update the progress
 * bars of that row. The favourite and download buttons store their row position as a tag. The
 * shared listeners read that position back to find the item on click.
 */
package com.nordebex.wallpaper.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.TagActivity;
import com.nordebex.wallpaper.bitmap.BitmapComplete;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.controls.ImageXView;
import com.nordebex.wallpaper.controls.UnScrollGridView;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2Tag;
import com.nordebex.wallpaper.oauth.OAuth;
import com.nordebex.wallpaper.oauth.OAuthListener;
import com.nordebex.wallpaper.wallpaper.Wallpaper;

import java.util.List;

public class ImageExAdapter extends BaseAdapter<Api2Item> implements BitmapComplete {

	/**
	 * Comes from Common.getReSize in the constructor. Its ratio sets the height ratio of every
	 * newly inflated image view as 1 / ratio.
	 */
	private Size displayPixels;

	public ImageExAdapter(Activity activity) {
		this(activity, null);
	}
	
	public ImageExAdapter(Activity activity, List<Api2Item> items) {
		super(activity, items, R.layout.list_item);
		wallpaper = Wallpaper.Create(mContext);
		displayPixels = Common.getReSize(mContext);
	}

	/**
	 * Protected so a subclass can load a different image field. The small image URL is also what
	 * getView checks to decide whether the buttons show.
	 */
	protected String getUrl(Api2Item item) {
		return item.image.small;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// The load width comes from the parent grid's column width when the parent is one of
			// the two known grids. Otherwise it is the screen width split evenly, for example 1080
			// pixels over 3 columns gives 360.
			int columnWidth = 0;
			if (parent instanceof StaggeredGridView) {
				columnWidth = ((StaggeredGridView)parent).getColumnWidth();
			} else if (parent instanceof UnScrollGridView) {
				columnWidth = ((UnScrollGridView)parent).getColumnWidth();
			} else {
				columnWidth = Common.getPixels(mContext).x / Common.getColumnNums(mContext);
			}
			Log.i("ImageExAdapter", String.format("Width: %d", columnWidth));
			
			
			Controls ctrls;
			// A new row is inflated and wired once, with its views found and listeners attached.
			// Recycled rows skip this and reuse the holder stored as the tag.
			if (convertView == null) {
				ctrls = new Controls();
				convertView = mInflater.inflate(R.layout.list_item, parent, false);
				assert convertView != null;
				
				ctrls.image = (ImageXView)convertView.findViewById(R.id.image1);
				ctrls.image.setHeightRatio(1f / displayPixels.ratio());
				ctrls.progress = (ProgressBar)convertView.findViewById(R.id.progress1);
				ctrls.progress2 = (ProgressBar)convertView.findViewById(R.id.progress2);
				
				ctrls.tvFav = (TextView)convertView.findViewById(R.id.tvFav);
				ctrls.ivFav = (ImageView)convertView.findViewById(R.id.ivFav);
				ctrls.btFav = convertView.findViewById(R.id.btFav);
				ctrls.btFav.setOnClickListener(favListener);
				
				ctrls.tvDownload = (TextView)convertView.findViewById(R.id.tvDownload);
				ctrls.ivDownload = (ImageView)convertView.findViewById(R.id.ivDownload);
				ctrls.btDownload = convertView.findViewById(R.id.btDownload);
				ctrls.btDownload.setOnClickListener(downloadListener);
				
				ctrls.text = (TextView)convertView.findViewById(R.id.text1);
				ctrls.text.setMovementMethod(LinkMovementMethod.getInstance());
				ctrls.text.setLongClickable(false);
				
				ctrls.line1 = convertView.findViewById(R.id.line1);
				ctrls.line2 = convertView.findViewById(R.id.line2);
				
				convertView.setTag(ctrls);
			} else {
				ctrls = (Controls)convertView.getTag();
			}
			
			// Rewritten on every bind because recycled rows move to new positions, and the click
			// listeners rely on these tags.
			ctrls.index = position;
			ctrls.btFav.setTag(position);
			ctrls.btDownload.setTag(position);
			Api2Item item = getItem(position);
			if (item != null) {
				String url = getUrl(item);
				// Both bars are reset because a recycled row may still show the previous load. The
				// load callbacks turn them back on.
				ctrls.progress.setVisibility(View.INVISIBLE);
				ctrls.progress2.setVisibility(View.INVISIBLE);
				BitmapTask.loadBitmap(url, ctrls.image, columnWidth, ctrls, this);
				// onProgress compares its URL with this tag, so a row that has been recycled for
				// another URL ignores progress from the old load.
				ctrls.image.setTag(url);
				if (isShowMoreInfo()) {
					if (item.fav()) {
						ctrls.ivFav.setImageResource(R.drawable.list_heart_red);
					} else {
						ctrls.ivFav.setImageResource(R.drawable.list_heart);
					}
					if (item.counts != null) {
						ctrls.tvFav.setText(item.counts.loved);
						ctrls.tvDownload.setText(item.counts.down);
					} else {
						ctrls.tvFav.setText(null);
						ctrls.tvDownload.setText(null);
					}
					
					int len = 0;
					if (item.tags != null) {
						len = item.tags.length;
					}
					// A positive alltags limits the count shown, up to the number of tags the item
					// carries.
					if (item.alltags > 0) {
						len = Math.min(item.alltags, len);
					}
					// Only the first len names are copied, so the text holds at most len tags.
					final String[] tts = new String[len];
					for (int i = 0; i < len; i++) {
						assert item.tags != null;
						tts[i] = item.tags[i].name;
					}
					String tags = Common.stringJoin("\uFF0C", tts);
					SpannableStringBuilder style = new SpannableStringBuilder(tags);
					// Each search starts after the previous match, so repeated names map to
					// successive occurrences. For example, "sky" and "sea" joined by a
					// one-character separator give spans [0,3) and [4,7).
					int pos = 0;
					for (int i = 0; i < len; i++) {
						pos = tags.indexOf(tts[i], pos);
						style.setSpan(new ClickSpan(item.tags[i]), pos, pos + tts[i].length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						pos += tts[i].length();
					}
					ctrls.text.setText(style);
					// With no tags, the text and its divider are removed rather than left empty.
					ctrls.text.setVisibility(len == 0 ? View.GONE : View.VISIBLE);
					ctrls.line1.setVisibility(len == 0 ? View.GONE : View.VISIBLE);
					
					// The favourite and download buttons and their divider show only when
					// Common.isHttpUrl accepts the small image URL.
					if (Common.isHttpUrl(item.image.small)) {
						ctrls.btDownload.setVisibility(View.VISIBLE);
						ctrls.btFav.setVisibility(View.VISIBLE);
						ctrls.line2.setVisibility(View.VISIBLE);
					} else {
						ctrls.btDownload.setVisibility(View.GONE);
						ctrls.btFav.setVisibility(View.GONE);
						ctrls.line2.setVisibility(View.GONE);
					}
				} else {
					ctrls.text.setVisibility(View.GONE);
					ctrls.line1.setVisibility(View.GONE);
					ctrls.btDownload.setVisibility(View.GONE);
					ctrls.btFav.setVisibility(View.GONE);
					ctrls.line2.setVisibility(View.GONE);
				}
			}
		} catch (OutOfMemoryError e) {
			LoveApplication.current().isOOM = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return convertView;
	}

	protected boolean isShowMoreInfo() {
		return true;
	}
	
	/**
	 * Opens TagActivity for the tag that was tapped, passing the tag's url and name as extras.
	 */
	public class ClickSpan extends ClickableSpan {
		private final Api2Tag mTag;
        
        public ClickSpan(Api2Tag tag) {
        	mTag = tag;
        }

        @Override
        public void onClick(View tv) {
    		Intent i = new Intent(mContext, TagActivity.class);
    		i.putExtra("url", mTag.url);
    		i.putExtra("name", mTag.name);
    		mContext.startActivity(i);
        }
        
        /**
         * Draws tags without an underline, in the summary colour, instead of the default link
         * style.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(ContextCompat.getColor(mContext, R.color.summary));
        }
    }
	
	/**
	 * At load start the indeterminate bar shows and the determinate bar stays hidden.
	 */
	@Override
	public void onStart(String url, ImageView imageView, Object param) {
		((Controls)param).progress.setVisibility(View.VISIBLE);
		((Controls)param).progress2.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hides both bars whether the load succeeded or not.
	 */
	@Override
	public void onComplete(String url, ImageView imageView, boolean success, Object param) {
		((Controls)param).progress.setVisibility(View.INVISIBLE);
		((Controls)param).progress2.setVisibility(View.INVISIBLE);
	}

	/**
	 * Only values strictly between 0 and 100 switch to the determinate bar. The update is posted
	 * to the view so the visibility and progress changes run on that view's thread.
	 */
	@Override
	public void onProgress(final String url, final ImageView imageView, final Object param, final int progress) {
		if (progress > 0 && progress < 100) {
			if (url.equals(imageView.getTag())) {
				((Controls)param).progress2.post(new Runnable() {
					@Override
					public void run() {
						((Controls)param).progress.setVisibility(View.INVISIBLE);
						((Controls)param).progress2.setVisibility(View.VISIBLE);
						((Controls)param).progress2.setProgress(progress);
					}
				});
			}
		}
	}

	/**
	 * Per-row view holder stored as the row's tag and passed to BitmapTask as the callback
	 * parameter.
	 */
	protected class Controls {
		public int index;
		
		public ImageXView image;

		public ProgressBar progress;
		public ProgressBar progress2;

		public View btDownload;
		public TextView tvDownload;
		public ImageView ivDownload;

		public View btFav;
		public TextView tvFav;
		public ImageView ivFav;
		
		public TextView text;

		public View line1;
		public View line2;
	}
	
	private View.OnClickListener favListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// With OAuth available, the item goes to OAuth.fav with oAuthListener and is also
			// passed back as the parameter. Otherwise a login prompt is shown with request code
			// 12289.
			if (OAuth.current().available()) {
				int index = (Integer)view.getTag();
				Api2Item item = getItem(index);
				OAuth.current().fav(item, oAuthListener, item);
			} else {
				OAuth.current().loginAsk(mContext, 12289, "收藏壁纸");
			}
		}
	};
	
	private OAuthListener oAuthListener = new OAuthListener() {
		@Override
		public void OnAuthComplete(int requestId, boolean success, Object... params) {
			// Every row is rebound only for request id 4097, whether the request succeeded or not.
			if (requestId == 4097) {
				notifyDataSetChanged();
			}
		}
	};
	
	private View.OnClickListener downloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The position comes from the tag set in getView, then the item is passed to
			// wallpaper.saveAndSetup with 1 and null.
			int index = (Integer)view.getTag();
			Api2Item item = getItem(index);
			wallpaper.saveAndSetup(item, 1, null);
		}
	};
	
	/**
	 * Created once in the constructor through Wallpaper.Create and shared by all download clicks.
	 */
	private Wallpaper wallpaper;

}
