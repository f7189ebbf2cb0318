/*
 * Feeds a RecyclerView grid of wallpaper items and, when the app's recommend setting is nonzero
 * and the user is not VIP, inserts full-width ad slots between runs of rows. Once ads are in,
 * adapter positions and data indexes differ. getItemCount adds the ad count, getItemViewType marks
 * the ad positions, and onBindViewHolder subtracts the ads before a position to reach the data
 * index, so all three must walk the same row pattern. Item views carry their data index as a view
 * tag, which the click, long-click, favorite and download listeners read back. Bitmap loading
 * reports through the BitmapComplete callbacks, which switch each holder's two progress bars.
 */
package com.nordebex.wallpaper.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.PreviewInfoActivity;
import com.nordebex.wallpaper.activity.TagActivity;
import com.nordebex.wallpaper.bitmap.BitmapComplete;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.ImageXView;
import com.nordebex.wallpaper.controls.ListOnItemLongClickBaseListener;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2Tag;
import com.nordebex.wallpaper.oauth.OAuth;
import com.nordebex.wallpaper.oauth.OAuthListener;
import com.nordebex.wallpaper.wallpaper.Wallpaper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnLongClickListener, View.OnClickListener, BitmapComplete {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_AD = 1;
    private final Activity context;
    /**
     * Value from Common.getColumnNums, used both as the span a full-width ad takes and as the
     * number of items per row when counting runs; compSpanCount refreshes it.
     */
    private int num;
    private Size displayPixels;
    private Wallpaper wallpaper;
    private ListOnItemLongClickBaseListener longClick;
    private List<Api2Item> data = new ArrayList<>();
    /**
     * Rows of items between ad slots: the first run has 3 rows, the second 5, then 7 for every
     * later run, because the run index stops at the last element.
     */
    private int[] row = new int[]{3, 5, 7};

    public ImageRecyclerAdapter(Activity context, List<Api2Item> data) {
        this.context = context;
        this.data = data;
        num = Common.getColumnNums(context);
        displayPixels = Common.getReSize(context);
        wallpaper = Wallpaper.Create(context);
        // genAlertLongClickListener is an overridable hook called here, inside the super
        // constructor, so a subclass override runs before that subclass's own field initializers.
        longClick = new ListOnItemLongClickBaseListener(context, genAlertLongClickListener());
    }

    public ImageRecyclerAdapter(Activity context) {
        this(context, new ArrayList<Api2Item>());
    }

    public ListOnItemLongClickBaseListener.OnAlertEventListener genAlertLongClickListener() {
        return null;
    }

    public List<Api2Item> data() {
        return this.data;
    }

    /**
     * Appends to the same list object the constructor received, not a copy; the adapter is not
     * notified here, so callers must do that.
     */
    public ImageRecyclerAdapter add(Api2Item[] data) {
        Collections.addAll(this.data, data);
        return this;
    }

    public ImageRecyclerAdapter compSpanCount() {
        num = Common.getColumnNums(context);
        return this;
    }

    public int getSpanCount() {
        return num;
    }

    /**
     * Items take one span and ad slots take all getSpanCount() spans, so an ad fills a whole row.
     */
    public int getSpanSizeLookup(int position) {
        return getItemViewType(position) == TYPE_ITEM ? 1 : getSpanCount();
    }

    @Override
    public int getItemViewType(int position) {
        // An ad slot follows every row[x] rows of items; the last row count repeats
        if (LoveApplication.current().api2Index.app_recommend_list_sdk != 0 && !OAuth.current().isVip() && row.length != 0 && row[row.length - 1] != 0) {
            // Each loop step removes one full run of items plus its ad slot. With num=2 and row
            // {3,5,7}, position 6 leaves c=6, equal to 2*3, so it is an ad. Position 7 exceeds 6,
            // drops by 7 to 0 against the next run of 10, and is an item. Position 17 becomes 10
            // and is the second ad.
            int x = 0;
            int y = row[x];
            int c = position;
            while (c > num * y) {
                c -= num * y + 1;
                if (x < row.length - 1) x++;
                y = row[x];
            }
            return c == num * y ? TYPE_AD : TYPE_ITEM;
        } else return TYPE_ITEM;
    }

    /**
     * Ad holders get a bare FrameLayout. Item holders get their listeners attached once here,
     * while bind only updates tags, so the shared listeners must recover the item from the tag.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_AD:
                return new AdHolder(new FrameLayout(parent.getContext()));
            case TYPE_ITEM:
            default:
                TestHolder holder = new TestHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
                holder.itemView.setOnClickListener(this);
                holder.itemView.setOnLongClickListener(this);

                holder.image.setHeightRatio(1.0f / displayPixels.ratio());

                holder.btFav.setOnClickListener(favListener);
                holder.btDownload.setOnClickListener(downloadListener);

                return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TestHolder) {
            int pos = position;
            // Converts the adapter position to a data index by subtracting one for every ad slot
            // before it. With num=2 and row {3,5,7}, position 7 passes the first run of 6 items,
            // counts g=1 and binds data index 6, while positions 0 to 5 map to themselves.
            if (LoveApplication.current().api2Index.app_recommend_list_sdk > 0 && !OAuth.current().isVip() && (row.length > 0 || row[row.length - 1] > 0)) {
                int g = 0;
                int x = 0;
                int y = row[x];
                int c = position;
                while (c >= num * y) {
                    g++;
                    c -= num * y + 1;
                    if (x < row.length - 1) x++;
                    y = row[x];
                }
                pos -= g;
            }
            bind((TestHolder) holder, data.get(pos), pos);
        } else if (holder instanceof AdHolder) {
            ((AdHolder) holder).refresh();
        }
    }

    private void bind(final TestHolder holder, Api2Item item, int position) {

        // Requested bitmap width: screen width in pixels split evenly across the current column
        // count.
        int width = Common.getPixels(context).x / Common.getColumnNums(context);

        // Tags hold the data index, not the adapter position, so onClick, onLongClick, favListener
        // and downloadListener can index data directly.
        holder.itemView.setTag(position);

        holder.btFav.setTag(position);
        holder.btDownload.setTag(position);

        if (item != null) {
            String url = getUrl(item);

            // Both bars start hidden; onStart, onProgress and onComplete switch them as the load
            // proceeds.
            holder.progress.setVisibility(View.INVISIBLE);
            holder.progress2.setVisibility(View.INVISIBLE);

            BitmapTask.loadBitmap(url, holder.image, width, holder, this);

            // onProgress compares this tag with the URL being reported, so progress from an
            // earlier load into a recycled view is ignored.
            holder.image.setTag(url);

            if (isShowMoreInfo()) {
                if (item.fav()) holder.ivFav.setImageResource(R.drawable.list_heart_red);
                else holder.ivFav.setImageResource(R.drawable.list_heart);

                if (item.counts != null) {
                    holder.tvFav.setText(item.counts.loved);
                    holder.tvDownload.setText(item.counts.down);
                } else {
                    holder.tvFav.setText(null);
                    holder.tvDownload.setText(null);
                }

                int len;
                if (item.tags != null) {
                    len = item.tags.length;
                } else {
                    len = 0;
                }
                // alltags caps the shown tags only when it is positive and smaller than the array.
                // For example, five tags with alltags 3 show three, while alltags 0 or 8 show all
                // five.
                if (item.alltags > 0 && item.alltags < len) {
                    len = item.alltags;
                }
                String[] tts = new String[len];
                for (int i = 0; i < len; i++) {
                    assert item.tags != null;
                    tts[i] = item.tags[i].name;
                }
                // Names are joined with a full-width comma, then each name gets its own ClickSpan
                // over its text.
                String tags = Common.stringJoin("，", tts);

                SpannableStringBuilder style = new SpannableStringBuilder(tags);
                int pos = 0;
                for (int i = 0; i < len; i++) {
                    // Searching from the end of the previous name stops a repeated or contained
                    // name from matching an earlier spot. For tags A and B the text is A，B and the
                    // spans cover 0..1 and 2..3.
                    pos = tags.indexOf(tts[i], pos);
                    style.setSpan(new ClickSpan(context, item.tags[i]), pos, pos + tts[i].length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    pos += tts[i].length();
                }
                holder.text.setText(style);

                // With no tags, the tag text and its divider are removed from the layout.
                holder.text.setVisibility(len == 0 ? View.GONE : View.VISIBLE);
                holder.line1.setVisibility(len == 0 ? View.GONE : View.VISIBLE);

                // The favorite and download buttons and their divider show only when the small
                // image URL passes Common.isHttpUrl.
                if (Common.isHttpUrl(item.image.small)) {
                    holder.btDownload.setVisibility(View.VISIBLE);
                    holder.btFav.setVisibility(View.VISIBLE);
                    holder.line2.setVisibility(View.VISIBLE);
                } else {
                    holder.btDownload.setVisibility(View.GONE);
                    holder.btFav.setVisibility(View.GONE);
                    holder.line2.setVisibility(View.GONE);
                }
            } else {
                // When a subclass turns off extra info, every text, button and divider below the
                // image is hidden.
                holder.text.setVisibility(View.GONE);
                holder.line1.setVisibility(View.GONE);
                holder.btDownload.setVisibility(View.GONE);
                holder.btFav.setVisibility(View.GONE);
                holder.line2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (LoveApplication.current().api2Index.app_recommend_list_sdk == 0) {
            return data.size();
        } else if (OAuth.current().isVip()) {
            return data.size();
        } else if (row.length != 0 && row[row.length - 1] != 0) {
            // Counts one ad for each full run that still has items after it, so no ad trails the
            // list. Here c counts items only, hence no +1. With num=2 and row {3,5,7}, 6 items
            // give 6 positions and 7 items give 8, with the ad at position 6.
            int g = 0;
            int x = 0;
            int y = row[x];
            int c = data.size();
            while (c > num * y) {
                g++;
                c -= num * y;
                if (x < row.length - 1) x++;
                y = row[x];
            }
            return data.size() + g;
        } else {
            return data.size();
        }
    }

    @Override
    public void onClick(View v) {
        // The view tag is the data index set in bind.
        context.startActivity(clickIntent((int) v.getTag()));
    }

    /**
     * Hands the whole list to the preview through the application dictionary under "data", and the
     * tapped data index as "index"; subclasses can override this to open another screen.
     */
    protected Intent clickIntent(int pos) {
        LoveApplication.current().putDictionary("data", data);

        Intent intent = new Intent(context, PreviewInfoActivity.class);
        intent.putExtra("index", pos);
        return intent;
    }

    @Override
    public boolean onLongClick(View v) {
        // The long-click listener receives the item itself, looked up by the tagged data index.
        int pos = (int) v.getTag();
        return longClick.onItemLongClick(data.get(pos));
    }

    /**
     * holder is the TestHolder that bind passed to BitmapTask.loadBitmap; the first bar shows
     * until numeric progress arrives.
     */
    @Override
    public void onStart(String url, ImageView image, Object holder) {
        ((TestHolder) holder).progress.setVisibility(View.VISIBLE);
        ((TestHolder) holder).progress2.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides both bars whatever the flag reports.
     */
    @Override
    public void onComplete(String url, ImageView image, boolean flag, Object holder) {
        ((TestHolder) holder).progress.setVisibility(View.INVISIBLE);
        ((TestHolder) holder).progress2.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onProgress(final String url, final ImageView image, final Object holder, final int progress) {
        // Only values strictly between 0 and 100 are shown, and only while the image view's tag
        // still equals the loading URL. post runs the change on the view's UI thread.
        if (progress > 0 && progress < 100 && (url.equals(image.getTag()))) {
            ((TestHolder) holder).progress2.post(new Runnable() {
                @Override
                public void run() {
                    ((TestHolder) holder).progress.setVisibility(View.INVISIBLE);
                    ((TestHolder) holder).progress2.setVisibility(View.VISIBLE);
                    ((TestHolder) holder).progress2.setProgress(progress);
                }
            });
        }
    }

    /**
     * Hook for subclasses; returning false makes bind hide tags, counts and buttons.
     */
    protected boolean isShowMoreInfo() {
        return true;
    }

    /**
     * Hook choosing which image URL is loaded and also stored as the image tag.
     */
    protected String getUrl(Api2Item item) {
        return item.image.small;
    }

    /**
     * Without an available session, asks the user to log in using request code 12289. Otherwise it
     * sends the favorite request with oAuthListener and passes the item along as extra data.
     */
    private View.OnClickListener favListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (OAuth.current().available()) {
                int pos = (int) v.getTag();
                Api2Item item = data.get(pos);
                OAuth.current().fav(item, oAuthListener, item);
            } else {
                OAuth.current().loginAsk(context, 12289, "收藏壁纸");
            }
        }
    };

    /**
     * On a completion with id 4097 the whole list is rebound, whatever the flag, so heart icons
     * reflect item.fav() again.
     */
    private OAuthListener oAuthListener = new OAuthListener() {
        @Override
        public void OnAuthComplete(int id, boolean flag, Object... result) {
            if (id == 4097) {
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Saves the tapped item and applies it through Wallpaper, with the arguments 1 and null.
     */
    private View.OnClickListener downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();

            Api2Item item = data.get(pos);
            wallpaper.saveAndSetup(item, 1, null);
        }
    };

    /**
     * Looks up every child view once per holder, so bind never searches the view tree.
     */
    public static class TestHolder extends RecyclerView.ViewHolder {

        public ImageXView image;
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

        public int index;

        public TestHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image1);
            progress = v.findViewById(R.id.progress1);
            progress2 = v.findViewById(R.id.progress2);

            tvFav = v.findViewById(R.id.tvFav);
            ivFav = v.findViewById(R.id.ivFav);
            btFav = v.findViewById(R.id.btFav);

            tvDownload = v.findViewById(R.id.tvDownload);
            ivDownload = v.findViewById(R.id.ivDownload);
            btDownload = v.findViewById(R.id.btDownload);

            text = v.findViewById(R.id.text1);
            // LinkMovementMethod lets the ClickSpans on tag names receive taps; long clicks on the
            // text are turned off.
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setLongClickable(false);

            line1 = v.findViewById(R.id.line1);
            line2 = v.findViewById(R.id.line2);
        }
    }

    /**
     * Puts an AdFactory ad inside an inner FrameLayout added to the item view. The ad type follows
     * app_recommend_list_sdk, and 1 and 2 are the only values that create one.
     */
    public static class AdHolder extends RecyclerView.ViewHolder {

        AdFactory ad;

        public AdHolder(View v) {
            super(v);

            final FrameLayout frame = new FrameLayout(v.getContext());
            ((ViewGroup) v).addView(frame);

            switch (LoveApplication.current().api2Index.app_recommend_list_sdk) {
                case 1:
                    ad = new AdFactory.GDT("GDT_PLACEMENT_ID");
                    break;
                case 2:
                    ad = new AdFactory.LeiBao("LEIBAO_APP_ID", 2);
                    break;
            }

            if (ad != null) {
                ad.create(frame, new AdFactory.Callback() {

                    @Override
                    public void onAdFill(boolean flag) {
                        // On fill the frame gets a shadow background, and on no fill the
                        // background is cleared, using setBackground from Jelly Bean on and the
                        // older setter before it. Any throwable here is printed and ignored.
                        try {
                            if (flag) {
                                frame.setBackgroundResource(R.drawable.button_shadow_normal);
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    frame.setBackground(null);
                                } else {
                                    //noinspection deprecation
                                    frame.setBackgroundDrawable(null);
                                }
                            }
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // With no ad type the slot still occupies its list position, but its content frame
                // is hidden.
                frame.setVisibility(View.GONE);
            }
        }

        /**
         * Called from every bind of an ad slot, so the ad is asked to refresh each time the slot
         * is bound.
         */
        public void refresh() {
            if (ad != null) {
                ad.refresh();
            }
        }
    }

    /**
     * Adds header items before the base adapter's positions and footer items after them. Header
     * and footer view types are offset by 4096 and 8192 so they stay apart from TYPE_ITEM and
     * TYPE_AD.
     */
    public static class HeaderFooterAdapter extends ImageRecyclerAdapter {

        public static final int TYPE_HEADER = 1 << 12;
        public static final int TYPE_FOOTER = 1 << 13;

        private List<Pair<Object, Integer>> headers = new ArrayList<>();
        private List<Pair<Object, Integer>> footers = new ArrayList<>();

        public HeaderFooterAdapter(Activity context) {
            super(context);
        }

        public HeaderFooterAdapter(Activity context, List<Api2Item> data) {
            super(context, data);
        }

        /**
         * type must stay below 4096: a header type of 4096 or more becomes at least 8192 and is
         * treated as a footer when creating and binding.
         */
        public HeaderFooterAdapter header(Object value, int type) {
            headers.add(new Pair<>(value, type));
            return this;
        }

        public HeaderFooterAdapter footer(Object value, int type) {
            footers.add(new Pair<>(value, type));
            return this;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions below the header count are headers, positions past the base count are
            // footers, and the rest shift into the base adapter. With 2 headers and 10 base
            // positions, position 12 is footer 0 and position 5 is base position 3.
            if (position < headers.size()) {
                return headers.get(position).second + TYPE_HEADER;
            }
            if (position - headers.size() >= super.getItemCount()) {
                return footers.get(position - headers.size() - super.getItemCount()).second + TYPE_FOOTER;
            }
            return super.getItemViewType(position - headers.size());
        }

        @Override
        public int getItemCount() {
            return super.getItemCount() + headers.size() + footers.size();
        }

        /**
         * Subclasses must override this to build header and footer holders; it receives the type
         * without its offset, and the default throws.
         */
        protected Holder holder(ViewGroup parent, int type) {
            throw new IllegalArgumentException();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Footers are checked first because every footer type is also at least TYPE_HEADER.
            if (viewType >= TYPE_FOOTER) {
                return holder(parent, viewType - TYPE_FOOTER);
            }
            if (viewType >= TYPE_HEADER) {
                return holder(parent, viewType - TYPE_HEADER);
            }
            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is recomputed from the position to choose between header, footer and base
            // binding.
            int viewType = getItemViewType(position);
            if (viewType >= TYPE_FOOTER) {
                //noinspection unchecked
                ((Holder) holder).bind(footers.get(position - headers.size() - super.getItemCount()).first);
            } else if (viewType >= TYPE_HEADER) {
                //noinspection unchecked
                ((Holder) holder).bind(headers.get(position).first);
            } else {
                // The position is shifted past the headers before the parent maps out ad slots.
                super.onBindViewHolder(holder, position - headers.size());
            }
        }

        /**
         * Base for header and footer holders: bind receives the first value of the registered Pair
         * and does nothing by default.
         */
        public static class Holder<T> extends RecyclerView.ViewHolder {

            public Holder(View itemView) {
                super(itemView);
            }

            protected void bind(T value) {

            }
        }
    }

    /**
     * Span placed over each tag name; a tap opens TagActivity with the tag's url and name.
     */
    public static class ClickSpan extends ClickableSpan {

        private final Context context;
        private final Api2Tag mTag;

        public ClickSpan(Context context, Api2Tag tag) {
            super();
            this.context = context;
            this.mTag = tag;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, TagActivity.class);
            intent.putExtra("url", mTag.url);
            intent.putExtra("name", mTag.name);
            context.startActivity(intent);
        }

        /**
         * Draws tag links without an underline, in the summary color, so they read as plain text.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(ContextCompat.getColor(context, R.color.summary));
        }
    }
}
