/*
 * Binds wallpaper items to grid cells, each with an image, a clickable tag line, and favourite and
 * download buttons. getView sizes each image to the column width and the item's aspect ratio, then
 * starts an asynchronous bitmap load. That load reports back through the BitmapComplete methods,
 * which switch the cell's two progress bars. Each button finds its item from the position stored
 * in the button's tag, and tag spans open a tag screen. setNumColumns recomputes the cell width
 * when the number of columns changes.
 */
package com.nordebex.wallpaper.controls;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.TagActivity;
import com.nordebex.wallpaper.bitmap.BitmapComplete;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2Tag;
import com.nordebex.wallpaper.oauth.OAuth;
import com.nordebex.wallpaper.oauth.OAuthListener;
import com.nordebex.wallpaper.wallpaper.Wallpaper;

import java.util.List;

public class ImageAdapter extends BaseAdapter<Api2Item> implements BitmapComplete {

    /**
     * Because this bound is Integer.MAX_VALUE, opWidth always equals itemWidth.
     */
    private static final int maxWidth = Integer.MAX_VALUE;

    public ImageAdapter(Activity context, List<Api2Item> data) {
        super(context, data, R.layout.list_item);
        // Field initializers, including cols = 2, run before this body. A 1080px-wide screen
        // therefore gives itemWidth 540.
        itemWidth = Common.getPixels(mContext).x / cols;
        opWidth = Math.min(maxWidth, itemWidth);
    }

    /**
     * Subclasses can override this to load a different image for the cell.
     */
    protected String getUrl(Api2Item item) {
        return item.image.small;
    }

    private int cols = 2;
    private int opWidth = 0;
    private int itemWidth = 0;

    public ImageAdapter(Activity context) {
        this(context, null);
    }

    private View.OnClickListener favListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Adding a favourite needs a signed-in user. Without one, a login prompt is shown
            // instead.
            if (OAuth.current().available()) {
                int index = (Integer) v.getTag();
                Api2Item item = getItem(index);
                OAuth.current().fav(item, oAuthListener, item);
            } else {
                OAuth.current().loginAsk(mContext, 12289, "收藏壁纸");
            }
        }
    };

    private OAuthListener oAuthListener = new OAuthListener() {

        @Override
        public void OnAuthComplete(int op, boolean succeed, Object... objects) {
            // Only operation code 4097 triggers a redraw, so the cells are rebound with the items'
            // current state.
            if (op == 4097) {
                notifyDataSetChanged();
            }
        }
    };

    private View.OnClickListener downloadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            Api2Item item = getItem(index);
            // Uses mode 1, the same value the long-press menu's download entry passes.
            wallpaper.saveAndSetup(item, 1, null);
        }
    };

    /**
     * A subclass that returns false hides the tag line, both buttons and both dividers.
     */
    protected boolean isShowMoreInfo() {
        return true;
    }

    /**
     * These initializers run after the superclass constructor returns and before the constructor
     * body.
     */
    private Wallpaper wallpaper = Wallpaper.Create(mContext);
    private Size displayPixels = Common.getReSize(mContext);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            Controls ctrls;

            // A new row is inflated, and its child views are kept in a Controls holder stored as
            // the row's tag. Recycled rows reuse that holder, so the button listeners are attached
            // once per row.
            if (convertView == null) {
                ctrls = new Controls();
                convertView = mInflater.inflate(R.layout.list_item, parent, false);
                ctrls.image = (ImageView) convertView.findViewById(R.id.image1);
                ctrls.progress = (ProgressBar) convertView.findViewById(R.id.progress1);
                ctrls.progress2 = (ProgressBar) convertView.findViewById(R.id.progress2);
                ctrls.tvFav = (TextView) convertView.findViewById(R.id.tvFav);
                ctrls.ivFav = (ImageView) convertView.findViewById(R.id.ivFav);
                ctrls.btFav = convertView.findViewById(R.id.btFav);
                ctrls.btFav.setOnClickListener(favListener);
                ctrls.tvDownload = (TextView) convertView.findViewById(R.id.tvDownload);
                ctrls.ivDownload = (ImageView) convertView.findViewById(R.id.ivDownload);
                ctrls.btDownload = convertView.findViewById(R.id.btDownload);
                ctrls.btDownload.setOnClickListener(downloadListener);
                ctrls.text = (TextView) convertView.findViewById(R.id.text1);
                ctrls.text.setMovementMethod(LinkMovementMethod.getInstance());
                ctrls.text.setLongClickable(false);
                ctrls.line1 = convertView.findViewById(R.id.line1);
                ctrls.line2 = convertView.findViewById(R.id.line2);
                convertView.setTag(ctrls);
            } else {
                ctrls = (Controls) convertView.getTag();
            }
            // Positions are set again on every bind, because a recycled button would otherwise
            // still point at its previous item.
            ctrls.btFav.setTag(position);
            ctrls.btDownload.setTag(position);

            Api2Item item = getItem(position);

            if (item != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ctrls.image
                        .getLayoutParams();
                lp.width = itemWidth;

                // A positive product means both dimensions can be used. For example, a 600x800
                // image at itemWidth 540 gives height 540*800/600 = 720. Otherwise the height
                // comes from the display-based size.
                if (item.image.height * item.image.width > 0) {
                    lp.height = itemWidth * item.image.height / item.image.width;
                } else {
                    lp.height = displayPixels.calculateY(itemWidth);
                }

                ctrls.image.setLayoutParams(lp);

                String url = getUrl(item);

                // Both bars start hidden on each bind, and the load callbacks show them again.
                ctrls.progress.setVisibility(View.INVISIBLE);
                ctrls.progress2.setVisibility(View.INVISIBLE);
                // Controls is passed as the callback tag, so the callbacks reach this row's
                // progress bars.
                BitmapTask.loadBitmap(url, ctrls.image, opWidth, ctrls, this);
                // 当View被重用时候，Bitmap完成了，界面并没有刷新，得到实际的url，判断一下。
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

                    // alltags, when positive, limits how many entries of the tags array are shown.
                    int len = 0;
                    if (item.tags != null)
                        len = item.tags.length;
                    if (item.alltags > 0)
                        len = Math.min(len, item.alltags);

                    // For example, three tags with alltags 2 give len 2. No tags give an empty
                    // array and an empty string, and the text line and its divider are hidden.
                    String[] tts = new String[len];
                    for (int i = 0; i < len; i++)
                        tts[i] = item.tags[i].name;

                    String tags = Common.stringJoin("，", tts);

                    SpannableStringBuilder style = new SpannableStringBuilder(tags);

                    // Each name is searched for from the end of the previous match, so repeated
                    // names get their own spans: cat，cat puts spans at 0 and 4.
                    int pos = 0;
                    for (int i = 0; i < len; i++) {
                        pos = tags.indexOf(tts[i], pos);
                        style.setSpan(new ClickSpan(item.tags[i]), pos,
                                pos + tts[i].length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        pos += tts[i].length();
                    }

                    ctrls.text.setText(style);
                    ctrls.text.setVisibility(len == 0 ? View.GONE : View.VISIBLE);

                    ctrls.line1.setVisibility(len == 0 ? View.GONE : View.VISIBLE);

                    // The buttons appear only when the small image has an HTTP URL. Otherwise the
                    // favourite button, the download button and their divider are hidden.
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
            // If binding runs out of memory, an application-wide flag is set and the row is still
            // returned, possibly only partly bound.
            LoveApplication.current().isOOM = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Sizes are recomputed only when the column count changes. Rows that are already bound pick up
     * the new width the next time they are bound.
     */
    public void setNumColumns(int numCol) {
        if (cols != numCol) {
            cols = numCol;
            displayPixels = Common.getReSize(mContext);
            itemWidth = Common.getPixels(mContext).x / cols;
            opWidth = Math.min(maxWidth, itemWidth);
        }
    }

    public class ClickSpan extends ClickableSpan {

        private final Api2Tag mTag;

        public ClickSpan(Api2Tag tag) {
            mTag = tag;
        }

        @Override
        public void onClick(View widget) {
            // Opens the tag screen and passes the tag's url and name as extras.
            Intent intent = new Intent(mContext, TagActivity.class);
            intent.putExtra("url", mTag.url);
            intent.putExtra("name", mTag.name);
            mContext.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Tag links are drawn without an underline, in the summary colour.
            ds.setUnderlineText(false);
            ds.setColor(ContextCompat.getColor(mContext, R.color.summary));
        }
    }

    protected class Controls {
        public ImageView image;
        public ProgressBar progress;
        public ProgressBar progress2;
        public TextView tvFav;
        public ImageView ivFav;
        public View btFav;
        public TextView tvDownload;
        public ImageView ivDownload;
        public View btDownload;
        public TextView text;
        public View line1;
        public View line2;
    }

    /**
     * When a load starts, the first bar is shown and the percentage bar stays hidden.
     */
    @Override
    public void onStart(String url, ImageView image, Object tag) {
        ((Controls) tag).progress.setVisibility(View.VISIBLE);
        ((Controls) tag).progress2.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onComplete(String url, ImageView image, boolean succeed, Object tag) {
        ((Controls) tag).progress.setVisibility(View.INVISIBLE);
        ((Controls) tag).progress2.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onProgress(final String url, final ImageView image, final Object tag,
            final int progress) {
        // Updates happen only for values from 1 to 99, and only if the image view still carries
        // this url, because a recycled view may now show another item. The change goes through
        // View.post so it runs on the UI thread.
        if (progress > 0 && progress < 100 && url.equals(image.getTag()))
            ((Controls) tag).progress2.post(new Runnable() {

                @Override
                public void run() {
                    ((Controls) tag).progress.setVisibility(View.INVISIBLE);
                    ((Controls) tag).progress2.setVisibility(View.VISIBLE);
                    ((Controls) tag).progress2.setProgress(progress);
                }
            });
    }

}
