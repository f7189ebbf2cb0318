/*
 * Shows a swipeable preview of wallpaper items and the actions for them: set as wallpaper or lock
 * screen, share, favorite, download, delete a local file, and an extra menu. onCreate takes the
 * item list from the application dictionary under "data" and filters it by the "enterable" extra
 * into mData. It then asks the subclass's genAdapter for the pager adapter. Every button click
 * goes through onClick to onFuncClick with the item under the current page. The pagerChange
 * listener refreshes the per-item views on each page change and fetches further pages from mUrl
 * near the end of the list. jsonParsedListener appends those pages to mData and refreshes the
 * adapter.
 */
package com.nordebex.wallpaper.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapReference;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.MenuDialog;
import com.nordebex.wallpaper.controls.MessageDialog;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.LoveConfig;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2ClicktoApps;
import com.nordebex.wallpaper.model.Api2ExchangeApp;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2List;
import com.nordebex.wallpaper.oauth.OAuth;
import com.nordebex.wallpaper.oauth.OAuthListener;
import com.nordebex.wallpaper.oauth.QQSdk;
import com.nordebex.wallpaper.wallpaper.Wallpaper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;
import java.util.TreeMap;

public abstract class PreviewBaseActivity extends BaseActivity implements View.OnClickListener, OAuthListener, MenuDialog.OnItemSelectedListener
{
    /**
     * Has two uses: it is the request code when starting FilmActivity, and the result code
     * deleteFile returns to the caller. For this request, onActivityResult treats the returned
     * result code as a page index.
     */
    public static final int LOCAL_DELETE = 0x3001;

    /**
     * Menu entry ids; they are given to MenuDialog.add in onCreate and matched in
     * onMenuItemSelected.
     */
    protected static final int PREVIEW_MENU_PUZZLE = 0x2001;
    protected static final int PREVIEW_MENU_FILM = 0x2002;
    protected static final int PREVIEW_MENU_DIY = 0x2003;
    protected static final int PREVIEW_MENU_QQAVATAR = 0x2004;
    protected static final int PREVIEW_MENU_MORE = 0x2005;
    protected static final int PREVIEW_MENU_CROP = 0x2006;
    protected static final int PREVIEW_MENU_INFO = 0x2007;
    protected static final int PREVIEW_MENU_APPS = 0x2008;
    protected static final int PREVIEW_MENU_LOVE_APPS = 0x2009;

    /**
     * Comes from the "system" extra. When true, the menu, share, favorite, download and delete
     * buttons are hidden, and change() leaves the download/delete buttons as they are.
     */
    private boolean isSystem;
    protected ViewPager viewPager;
    protected PagerAdapter adapter;
    protected Wallpaper wallpaper;

    private MenuDialog menuDialog;
    /**
     * The filtered items that back the adapter; the pager position indexes into this list. It only
     * grows, as further pages are appended at the end by jsonParsedListener.
     */
    protected List<Api2Item> mData;
    protected Size wallpaperSize;
    /**
     * URL of the next page to load. It starts from the "url" extra and is replaced by
     * list.link.next after each load; while it has no content, no more pages are fetched.
     */
    private String mUrl;

    /**
     * Starts at Integer.MAX_VALUE so the Math.min in onCreate simply takes Common.getMinPixels;
     * showAd later passes it to BitmapReference when loading an ad image.
     */
    protected int minWidth = Integer.MAX_VALUE;

    /**
     * Called once in onCreate, after mData is filled, so the adapter sees the filtered list from
     * the start.
     */
    abstract protected PagerAdapter genAdapter();

    @Override
    protected Dialog onCreateWaitingDialog() {
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate finishes at once when "data" yields null, so the current list is put back under
        // that key for a recreated instance to read.
        if(mData!=null){
            LoveApplication.current().putDictionary("data", mData);
        }
    }

    /**
     * Each of the two buttons shows only when the flag is true and the Wallpaper object supports
     * that target; for example, setupVisibility(true) with hasLock() false still hides btLock.
     */
    protected void setupVisibility(boolean visibility){
        if(visibility && wallpaper.hasWallpaper()) findViewById(R.id.btSetup).setVisibility(View.VISIBLE);
        else findViewById(R.id.btSetup).setVisibility(View.GONE);
        if(visibility && wallpaper.hasLock()) findViewById(R.id.btLock).setVisibility(View.VISIBLE);
        else findViewById(R.id.btLock).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, after onCreate's labelling, so on Smartisan OS these labels
        // replace the ones chosen in onCreate.
        if(Common.isSmartisanOS()){
            // With the Smartisan launcher, btSetup is hidden and both buttons use the long labels;
            // otherwise both buttons are visible with the short labels.
            if(Common.isSmartisanOsWithSmartisanLauncher(this)){
                ((TextView)findViewById(R.id.btSetup)).setText(R.string.preview_setup);
                ((TextView)findViewById(R.id.btLock)).setText(R.string.preview_lock);
                findViewById(R.id.btSetup).setVisibility(View.GONE);
            }
            else {
                ((TextView)findViewById(R.id.btSetup)).setText(R.string.preview_setup_short);
                ((TextView)findViewById(R.id.btLock)).setText(R.string.preview_lock_short);
                findViewById(R.id.btSetup).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by showIt, which shows the image-text panel only when this size is portrait.
        wallpaperSize = Common.getWallpaperSize(this);

        // The list comes through the application dictionary, not the intent. Without one there is
        // nothing to preview, so the activity ends before any view is inflated.
        List<Api2Item> list = (List<Api2Item>) LoveApplication.current().pullDictionary("data");
        if(list==null){
            finish();
            return;
        }

        // Created before the layout is set up, because setupVisibility and the label choice below
        // call hasWallpaper and hasLock on it.
        wallpaper = Wallpaper.Create(this);

        setContentView(R.layout.activity_preview);
        viewPager = (ViewPager) findViewById(R.id.pager);

        minWidth = Math.min(minWidth, Common.getMinPixels(this));

        // mData is a new list, so later appends do not change the list handed over in the
        // dictionary.
        mData = new ArrayList<Api2Item>();
        mUrl = getIntent().getStringExtra("url");
        // Position in the unfiltered list; it is shifted below when items before it are dropped.
        int index = getIntent().getIntExtra("index", 0);
        boolean enterable = getIntent().getBooleanExtra("enterable", false);
        // temp keeps the original index for the comparisons while index itself is decremented.
        int temp = index;
        // With "enterable" true, every item is kept. Otherwise only items whose own enterable flag
        // is set are kept.
        if(enterable){
            mData.addAll(list);
        }else{
            for (int i=0;i<list.size();i++){
                Api2Item im = list.get(i);
                if(im.enterable){
                    mData.add(im);
                }else if(i<temp){
                    // Each dropped item before the start position moves the start one step back.
                    // Example: flags T,F,T,F,T with index 4 keep items 0, 2 and 4; items 1 and 3
                    // are both before 4, so index becomes 2, which is item 4 in mData.
                    index--;
                }
            }
        }

        adapter = genAdapter();

        viewPager.setAdapter(adapter);
        // Set before the listener is attached, so the first page is set up by the explicit
        // pagerChange.onPageSelected call further down.
        viewPager.setCurrentItem(index);
        viewPager.addOnPageChangeListener(pagerChange);

        findViewById(R.id.btMenu).setOnClickListener(this);
        findViewById(R.id.btSetup).setOnClickListener(this);
        findViewById(R.id.btLock).setOnClickListener(this);
        findViewById(R.id.btShare).setOnClickListener(this);
        findViewById(R.id.btFav).setOnClickListener(this);
        findViewById(R.id.btDown).setOnClickListener(this);
        findViewById(R.id.btPrivate).setOnClickListener(this);
        findViewById(R.id.btDelete).setOnClickListener(this);

        // The "full" extra hides the linear1 bar.
        if (getIntent().getBooleanExtra("full", false)) findViewById(R.id.linear1).setVisibility(View.GONE);

        // btDelete and btPrivate are hidden right after this; change() may show btDelete again for
        // a local item.
        setupVisibility(true);

        findViewById(R.id.txReject).setVisibility(View.GONE);
        findViewById(R.id.btDelete).setVisibility(View.GONE);
        findViewById(R.id.btPrivate).setVisibility(View.GONE);

        View itRoot = findViewById(R.id.linear3);
        itRoot.findViewById(R.id.txIt).setOnClickListener(this);
        itRoot.findViewById(R.id.btIt1).setOnClickListener(this);
        itRoot.findViewById(R.id.btIt2).setOnClickListener(this);
        itRoot.findViewById(R.id.btIt3).setOnClickListener(this);
        ((CheckBox)itRoot.findViewById(R.id.cbIt)).setOnCheckedChangeListener(checkChangeListener);

        // When both targets are supported, both buttons share the bar, so the short labels are
        // used.
        if(wallpaper.hasLock() && wallpaper.hasWallpaper()){
            ((TextView)findViewById(R.id.btSetup)).setText(R.string.preview_setup_short);
            ((TextView)findViewById(R.id.btLock)).setText(R.string.preview_lock_short);
        }
        else {
            ((TextView)findViewById(R.id.btSetup)).setText(R.string.preview_setup);
            ((TextView)findViewById(R.id.btLock)).setText(R.string.preview_lock);
        }

        findViewById(R.id.telto_click).setOnClickListener(this);

        isSystem = getIntent().getBooleanExtra("system", false);
        // INVISIBLE keeps the space of the hidden buttons in the layout; only btDelete is removed
        // with GONE.
        if(isSystem){
            findViewById(R.id.btMenu).setVisibility(View.INVISIBLE);
            findViewById(R.id.btShare).setVisibility(View.INVISIBLE);
            findViewById(R.id.btFav).setVisibility(View.INVISIBLE);
            findViewById(R.id.btDown).setVisibility(View.INVISIBLE);
            findViewById(R.id.btDelete).setVisibility(View.GONE);
        }

        // Sets up the first page by hand. It must run after isSystem is read and the buttons are
        // wired, since change() and showTel use them.
        pagerChange.onPageSelected(index);

        menuDialog = new MenuDialog(this);
        menuDialog.add(PREVIEW_MENU_PUZZLE, R.string.preview_menu_puzzle).setIcon(R.drawable.preview_menu_puzzle);
        menuDialog.add(PREVIEW_MENU_FILM, R.string.preview_menu_film).setIcon(R.drawable.preview_menu_film);
        menuDialog.add(PREVIEW_MENU_DIY, R.string.preview_menu_diy).setIcon(R.drawable.preview_menu_diy);
        menuDialog.add(PREVIEW_MENU_CROP, R.string.preview_menu_crop).setIcon(R.drawable.preview_menu_crop);
        menuDialog.add(PREVIEW_MENU_MORE, R.string.preview_menu_more).setIcon(R.drawable.preview_menu_more);
        // The info entry is added only when this is a PreviewImageActivity, and the QQ avatar
        // entry only when QQSdk.supportQQSdk() is true.
        if(this instanceof PreviewImageActivity) menuDialog.add(PREVIEW_MENU_INFO, R.string.preview_menu_info).setIcon(R.drawable.preview_menu_info);
        if(QQSdk.supportQQSdk()) menuDialog.add(PREVIEW_MENU_QQAVATAR, R.string.preview_menu_qqavatar).setIcon(R.drawable.preview_menu_qq);
        menuDialog.add(PREVIEW_MENU_APPS, R.string.preview_menu_apps).setIcon(R.drawable.preview_menu_apps);

        menuDialog.setOnItemSelectedListener(this);

        // Needs the DIY entry to exist already, because it fetches that entry with menuDialog.get.
        setMenuDiyState();

        final View ivAd = findViewById(R.id.ivAd);
        // The drag handler is installed only when a subclass enables ads through showAd().
        if(showAd()){
            ivAd.setOnTouchListener(new View.OnTouchListener() {
                float t = 0;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int actionType = event.getAction() & MotionEvent.ACTION_MASK;
                    switch (actionType)
                    {
                        case MotionEvent.ACTION_DOWN:
                            // Remembers where the finger went down and stops any running slide, so
                            // the drag starts from the current position.
                            t = event.getRawY();
                            v.clearAnimation();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The strip follows the finger, starting from half hidden, and its top
                            // is capped at 0. Example: height 200 and a 60 px drag down give
                            // 60-100 = -40; a 150 px drag gives min(50, 0) = 0.
                            int y = (int) Math.min((event.getRawY()-t) + v.getHeight()/-2, 0);
                            v.layout(v.getLeft(), y, v.getRight(), y + v.getHeight());
                            v.postInvalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            clicked = true;
                            // On release, the strip slides back to half hidden (ABSOLUTE target
                            // -height/2 minus current top), and the current item's clickto is
                            // opened.
                            animation(v,0, v.getHeight()/-2.0f-v.getTop(),0);
                            Common.clicktoMore(PreviewBaseActivity.this, currentItem().clickto);
                            break;
                    }
                    // Every touch is consumed, so the strip gets no separate click event.
                    return true;
                }
            });
        }

        // The first slide starts from fully hidden (-1 of its own height). It ends half shown
        // (-0.5) when ads are on and the current item is an ad, or stays hidden (-1) otherwise.
        // Type 1 is Animation.RELATIVE_TO_SELF.
        animation(ivAd, 1, showAd() && currentItem().isAd() ? -0.5f : -1, -1);
    }

    /**
     * Hidden means the top margin is exactly minus the height. Example: height 200 with topMargin
     * -200 gives false; topMargin -100 gives true.
     */
    boolean isShow(View image){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)image.getLayoutParams();
        return (params.topMargin + image.getHeight()) != 0;
    }

    /**
     * The start Y is always relative to the view's own height, while type decides how the end Y is
     * read: 0 for pixels, 1 for relative to self.
     */
    void animation(final View image, final int type, float to, float from){
        Log.i("Animation", String.format("Index: %d", currentPosition()));
        final float _to = to;
        final float _from = from;
        // The end Y is read in the unit given by type.
        final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, from, type, to);
        // The slide takes 400 ms.
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the slide, the transform is replaced by a real top margin. The hide cases
                // (type 1 with -1 from -1, or -0.5 from 0) end fully hidden at -height; every
                // other case ends half shown at -height/2. Example: height 200, hide gives -200
                // and show gives -100.
                int y = image.getHeight();
                if( type == 1 && ((_to == -1 && _from == -1) || (_to == -0.5f && _from == 0)) )
                    y = y / -1;
                else
                    y = y / -2;
                // Clears the transform before the margin is applied, so the offset is not counted
                // twice.
                image.clearAnimation();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)image.getLayoutParams();
                params.topMargin = y;
                image.setLayoutParams(params);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        image.startAnimation(animation);
    }

    /**
     * Subclasses return true to turn on the ad strip. While it is false, the strip has no touch
     * handler and always slides to hidden.
     */
    protected boolean showAd(){
        return false;
    }

    /**
     * One preference drives both the toolbar badge and the "NEW" mark on the DIY entry; the DIY
     * menu action sets it on first use.
     */
    private void setMenuDiyState(){
        boolean shown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preview.menu.diy.shown", false);
        if(shown){
            findViewById(R.id.menu_mark).setVisibility(View.GONE);
            menuDialog.get(PREVIEW_MENU_DIY).setMark(null);
        }
        else {
            findViewById(R.id.menu_mark).setVisibility(View.VISIBLE);
            menuDialog.get(PREVIEW_MENU_DIY).setMark("NEW");
        }
    }

    protected int currentPosition(){
        return viewPager.getCurrentItem();
    }

    /**
     * Returns null when the pager position is at or past the end of mData, for example position 0
     * with an empty list.
     */
    public Api2Item currentItem(){
        return currentPosition()<mData.size() ? mData.get(currentPosition()) : null;
    }

    /**
     * Called by moreInfo once the item has its detail fields (share, user and so on).
     */
    protected interface MoreInfoListener extends EventListener {
        public void onComplete(Api2Item item);
    }

    /**
     * Set to true by toolbar clicks, a change of the image-text checkbox and release of the ad
     * strip.
     */
    protected boolean clicked = false;

    /**
     * Holds its own state across page changes. onCreate also calls it directly for the first page.
     */
    protected ViewPager.OnPageChangeListener pagerChange = new ViewPager.SimpleOnPageChangeListener() {
        // Starts false to match the initial layout: btDown visible and btDelete hidden.
        public boolean isFileList = false;
        // Previous scroll state. State 1 is SCROLL_STATE_DRAGGING, so the edge toast fires only
        // when a drag goes straight to idle, with no settling phase, at the first or last item.
        private int old = 0;
        private ToastRunnable runnable = new ToastRunnable();
        // Starts at Integer.MAX_VALUE so the first showAd(position) call does not count as a
        // forward move; after that, only positions above the last one count.
        private int oldindex = Integer.MAX_VALUE;
        private LoveConfig adConfig;

        @Override
        public void onPageScrollStateChanged(int state) {
            // Drops any pending toast, so quick scrolls never queue more than one.
            viewPager.removeCallbacks(runnable);
            if(state==ViewPager.SCROLL_STATE_IDLE && old==1){
                int idx = currentPosition();
                if(idx==0||idx==mData.size()-1){
                    runnable.msg = idx==0 ? R.string.preview_at_first : R.string.preview_at_last;
                    viewPager.postDelayed(runnable, 200);
                }
            }
            old=state;
            // Subclass hook, called on every state change before the superclass.
            onViewPagerScrollStateChanged(state);
            super.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageSelected(int position) {
            Api2Item item = currentItem();
            if(item!=null){
                ImageView image = (ImageView)findViewById(R.id.btFav);
                // The favorite icon reflects item.fav() for the newly selected item.
                image.setImageResource(item.fav() ? R.drawable.preview_faved : R.drawable.preview_fav);
                // Loads the next page when no load is running, the position is within the last two
                // items and a next URL exists. Example: with 20 items, positions 18 and 19 trigger
                // it. setBusy(true) stops repeat requests until jsonParsedListener clears it.
                if (! isBusy() && currentPosition() > (mData.size()-3) && Common.stringHasContent(mUrl)){
                    setBusy(true);
                    JsonEx.parseUrlAsync(mUrl, Api2List.class, jsonParsedListener);
                }
                showTel(position);
                showAd(position);
                showIt(item);
                showClickAd(item);
                change(item);
                onViewPagerSelected(position);
            }
            super.onPageSelected(position);
        }

        private void showClickAd(Api2Item item){
            View v = findViewById(R.id.ivAd);
            // The strip is shown only when ads are on and this item is an ad. It slides only when
            // its state must change, using the show (0.5 from 0) or hide (-0.5 from 0) pair that
            // animation's end handler recognises.
            if(PreviewBaseActivity.this.showAd() && item.isAd()){
                if(!isShow(v)) animation(v, 1, 0.5f, 0);
            }
            else {
                if(isShow(v)) animation(v, 1, -0.5f, 0);
            }
        }

        private void showIt(Api2Item item){
            View root = findViewById(R.id.linear3);
            View line = findViewById(R.id.linear4);
            // The panel appears only for items with image_text and only in portrait. Otherwise the
            // separator line linear4 is shown in its place.
            if (item.image_text!=null && wallpaperSize.isPortrait()){
                ((TextView)root.findViewById(R.id.txIt)).setText(item.image_text.info_text);
                ((TextView)root.findViewById(R.id.txItTime)).setText(item.image_text.start_date);
                TextView[] buttons = new TextView[] {
                        (TextView) root.findViewById(R.id.btIt1),
                        (TextView) root.findViewById(R.id.btIt2),
                        (TextView) root.findViewById(R.id.btIt3)
                };
                // Fills at most three link buttons. Each URL object goes into the tag that
                // onFuncClick reads; links past the third are ignored and unused buttons are
                // cleared and hidden.
                for (int i=0;i<3;i++){
                    if(i < item.image_text.urls.length){
                        buttons[i].setText(item.image_text.urls[i].name);
                        buttons[i].setTag(item.image_text.urls[i]);
                        buttons[i].setVisibility(View.VISIBLE);
                    }else{
                        buttons[i].setText(null);
                        buttons[i].setTag(null);
                        buttons[i].setVisibility(View.GONE);
                    }
                }
                root.setVisibility(View.VISIBLE);
                line.setVisibility(View.GONE);
            }else{
                root.setVisibility(View.GONE);
                line.setVisibility(View.VISIBLE);
            }
        }

        private void change(Api2Item item){
            if(!isSystem){
                boolean isfilelist = false;
                // An item whose image.small is not an HTTP URL is taken to be a local file. Such
                // items offer delete instead of download.
                if(!Common.isHttpUrl(item.image.small)) isfilelist = true;
                // Toggles the buttons only when the kind changes between neighbouring items.
                if(isFileList != isfilelist){
                    isFileList = isfilelist;
                    findViewById(R.id.btDown).setVisibility(isFileList ? View.GONE : View.VISIBLE);
                    findViewById(R.id.btDelete).setVisibility(isFileList ? View.VISIBLE : View.GONE);
                }
            }
        }

        public void showTel(int position){
            // Does nothing when the position is out of range.
            if(position>=0 && position<mData.size()){
                Api2Item item = mData.get(position);
                Api2ClicktoApps phone = item.getAdPhone();
                View telto_click = findViewById(R.id.telto_click);
                if(phone!=null){
                    // The tag carries the phone entry to the telto_click case in onFuncClick.
                    telto_click.setTag(phone);
                    telto_click.setVisibility(View.VISIBLE);
                    TextView telto = (TextView)findViewById(R.id.telto);
                    telto.setText(phone.name);
                    TextView telto_title = (TextView)findViewById(R.id.telto_title);
                    if(Common.stringHasContent(phone.subtitle)){
                        telto_title.setVisibility(View.VISIBLE);
                        telto_title.setText(phone.subtitle);
                    }
                    else{
                        telto_title.setVisibility(View.GONE);
                    }
                }
                else {
                    telto_click.setVisibility(View.GONE);
                }
            }
        }

        public void showAd(int position){
            // Skipped entirely for VIP users; oldindex is then left unchanged.
            if (!OAuth.current().isVip()){
                // Only forward moves count; swiping back over items already seen adds nothing.
                if (position > oldindex){
                    if (adConfig == null) adConfig = new LoveConfig(PreviewBaseActivity.this, "ad.preview.config");
                    Api2Item item = mData.get(position);
                    if (Common.isHttpUrl(item.image.small)){
                        // show a cached ad every (10 * power) online previews
                        LoveApplication.current().adPreviewCount++;
                        // The counter lives on the application, so it carries across preview
                        // screens. Example: with power 1, the 10th, 20th and later online items
                        // each show an ad; once power is 2, every 20th does.
                        if (LoveApplication.current().adPreviewCount % (10 * LoveApplication.current().adPreviewPower) == 0){
                            final String key = adConfig.randomKey();
                            if (key != null){
                                final Api2ExchangeApp app = adConfig.get(key, Api2ExchangeApp.class);
                                if (app != null){
                                    File file = new File(Folder.adPreview(), app.key());
                                    // Loads the cached ad image from Folder.adPreview(), named by
                                    // app.key(); the dialog is built only if br.bitmap is set once
                                    // request returns.
                                    BitmapReference br = new BitmapReference(file.getPath(), null, minWidth, null, null);
                                    BitmapTask.request(br, null);
                                    if (br.bitmap != null){
                                        // The entry is removed and saved before the dialog shows,
                                        // so each cached ad appears at most once.
                                        adConfig.remove(key);
                                        adConfig.save();
                                        final MessageDialog md = new MessageDialog(PreviewBaseActivity.this);
                                        md.setContentViewWithoutBackground(R.layout.preview_ad);
                                        ImageView img = (ImageView) md.findViewById(R.id.image1);
                                        img.setImageBitmap(br.bitmap);
                                        // Each clickable part carries its target URL in its tag.
                                        // One without a tag only closes the dialog.
                                        View.OnClickListener click = new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                md.cancel();
                                                String url = (String)v.getTag();
                                                if (url != null){
                                                    // The APK button reports app.click; the other
                                                    // targets report app.detail to the app.analyze
                                                    // endpoint.
                                                    String r = app.detail;
                                                    if (url.equals(app.android_apk))
                                                        r = app.click;
                                                    HttpEx.postAsync(app.analyze, "key=" + Uri.encode(r), null);
                                                    // After any click, the power is 2, so later ads come
                                                    // half as often.
                                                    LoveApplication.current().adPreviewPower = 2;
                                                    // Exceptions and errors from the install or the
                                                    // activity start are caught here and go no further.
                                                    try {
                                                        if (url.equals(app.android_apk)){
                                                            Common.InstallApk(PreviewBaseActivity.this, url, app.name);
                                                        }else{
                                                            Intent intent = new Intent(PreviewBaseActivity.this, HelpActivity.class);
                                                            intent.putExtra("url", (String)v.getTag());
                                                            if (Common.stringHasContent(app.name)) intent.putExtra("name", app.name);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                            startActivity(intent);
                                                        }
                                                    }
                                                    catch (Exception e){}
                                                    catch (Error e){}
                                                }
                                            }
                                        };
                                        // The image and button2 open android_app; when it is
                                        // empty, button2 is hidden and the image is not clickable.
                                        if (Common.stringHasContent(app.android_app)){
                                            img.setOnClickListener(click);
                                            img.setTag(app.android_app);
                                            md.findViewById(R.id.button2).setOnClickListener(click);
                                            md.findViewById(R.id.button2).setTag(app.android_app);
                                        }else
                                            md.findViewById(R.id.button2).setVisibility(View.GONE);
                                        // button1 installs android_apk; it is hidden when there is
                                        // none.
                                        if (Common.stringHasContent(app.android_apk)){
                                            md.findViewById(R.id.button1).setOnClickListener(click);
                                            md.findViewById(R.id.button1).setTag(app.android_apk);
                                        }else
                                            md.findViewById(R.id.button1).setVisibility(View.GONE);
                                        // image2 gets the handler but no tag, so tapping it only
                                        // closes the dialog.
                                        md.findViewById(R.id.image2).setOnClickListener(click);
                                        // The view is reported with app.view just before the
                                        // dialog shows.
                                        HttpEx.postAsync(app.analyze, "key=" + Uri.encode(app.view), null);
                                        md.show();
                                    }
                                }
                            }
                        }
                    }
                }
                // Updated for every non-VIP call, even one that moves backward.
                oldindex = position;
            }
        }
    };

    /**
     * A msg of 0 shows nothing. When set, msg is one of the two edge-string resource ids set in
     * onPageScrollStateChanged.
     */
    private class ToastRunnable implements Runnable {
        public int msg = 0;
        @Override
        public void run() {
            if(msg>0) Common.showMessage(PreviewBaseActivity.this, msg);
        }
    }

    /**
     * Appends the new page using the same enterable rule as onCreate. Because items go on the end,
     * the current position stays valid.
     */
    private JsonEx.OnJsonParsedListener<Api2List> jsonParsedListener = new JsonEx.OnJsonParsedListener<Api2List>() {
        @Override
        public void OnJsonParsed(String url, Api2List list) {
            if (list != null){
                boolean enterable = getIntent().getBooleanExtra("enterable", false);
                for (Api2Item im : list.data) {
                    if (enterable || im.enterable) mData.add(im);
                }
                adapter.notifyDataSetChanged();
                // A missing link clears mUrl, which ends paging. On a null list, mUrl is kept and
                // only busy is cleared, so the next page change tries the same URL again.
                mUrl = list.link != null ? list.link.next : null;
            }
            setBusy(false);
        }
    };

    /**
     * Only offered for local items: image.small is taken as a file path. The result of delete is
     * not checked before LOCAL_DELETE is returned and the activity closes.
     */
    private void deleteFile(){
        Api2Item item = mData.get(currentPosition());
        File file = new File(item.image.small);
        file.delete();
        setResult(LOCAL_DELETE);
        finish();
    }

    @Override
    public void onItemSelected(MenuDialog.MenuItem menu) {
        onMenuItemSelected(menu.id);
    }

    /**
     * Public entry point by menu id; each action other than film, info and apps passes its own
     * number code to saveAndSetup.
     */
    public void onMenuItemSelected(int id){
        Api2Item item = currentItem();
        switch (id){
            case PREVIEW_MENU_PUZZLE:
                wallpaper.saveAndSetup(item, 5, null);
                break;
            case PREVIEW_MENU_FILM:
                Common.askFilm(this, new Common.OnAskFilmListener() {
                    @Override
                    public void onStart() {
                        // Hands mData to FilmActivity under "list". Its result code comes back
                        // through onActivityResult as the page to jump to.
                        LoveApplication.current().putDictionary("list", mData);
                        Intent intent = new Intent(PreviewBaseActivity.this, FilmActivity.class);
                        intent.putExtra("index", currentPosition());
                        startActivityForResult(intent, LOCAL_DELETE);
                    }
                });
                break;
            case PREVIEW_MENU_DIY:
                // DIY runs only for items that allow it. First use stores the preference and
                // setMenuDiyState clears both "NEW" marks. Otherwise a fixed message is shown.
                if(item.allow_diy){
                    MobclickAgent.onEvent(this, "163", "preview");
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("preview.menu.diy.shown", true).apply();
                    setMenuDiyState();
                    wallpaper.saveAndSetup(item, 11, null);
                }
                else Common.showMessage(this, "因版权等原因，无法提供定制手机壳服务。");
                break;
            case PREVIEW_MENU_QQAVATAR:
                wallpaper.saveAndSetup(item, 12, null);
                break;
            case PREVIEW_MENU_MORE:
                wallpaper.saveAndSetup(item, 7, null);
                break;
            case PREVIEW_MENU_CROP:
                wallpaper.saveAndSetup(item, 3, null);
                break;
            case PREVIEW_MENU_INFO:
                if(Common.stringHasContent(item.detail)){
                    // Loads the item's detail and sets alltags from its tag count. It then starts
                    // PreviewInfoActivity with a one-item list under "data" and index 0, the same
                    // handoff that onCreate expects.
                    JsonEx.parseUrlAsync(item.detail, Api2Item.class, new JsonEx.OnJsonParsedListener<Api2Item>() {
                        @Override
                        public void OnJsonParsed(String url, Api2Item api2item) {
                            if (api2item != null && api2item.image != null){
                                api2item.alltags = api2item.tags != null ? api2item.tags.length : 0;
                                Intent intent = new Intent(PreviewBaseActivity.this, PreviewInfoActivity.class);
                                intent.putExtra("index", 0);
                                ArrayList<Api2Item> list = new ArrayList<>();
                                list.add(api2item);
                                LoveApplication.current().putDictionary("data", list);
                                startActivity(intent);
                            }else{
                                Common.showMessage(PreviewBaseActivity.this, "壁纸信息有误，不能查看更多信息。");
                            }
                        }
                    });
                }else{
                    Common.showMessage(this, "本功能只支持爱壁纸应用中的壁纸。");
                }
                break;
            case PREVIEW_MENU_APPS:
                startActivity(new Intent(this, MainAppActivity.class));
                break;
            case PREVIEW_MENU_LOVE_APPS:
                startActivity(new Intent(this, MainAppActivity.class));
                break;
        }
    }

    /**
     * Checked expands the image-text panel: rlIt is shown and the text has no line limit.
     * Unchecked keeps two lines.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            clicked = true;
            View root = findViewById(R.id.linear3);
            root.findViewById(R.id.rlIt).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            ((TextView) root.findViewById(R.id.txIt)).setMaxLines(isChecked ? Integer.MAX_VALUE : 2);
        }
    };

    /**
     * Receives the current item from onClick; subclasses can override to handle more view ids.
     */
    protected void onFuncClick(View view, final Api2Item item){
        clicked = true;
        switch (view.getId()){
            case R.id.btMenu:
                // The menu is placed using the height of the linear2 bar.
                menuDialog.show(0, findViewById(R.id.linear2).getHeight());
                break;
            case R.id.btSetup:
                wallpaper.saveAndSetup(item, 2, null);
                break;
            case R.id.btLock:
                wallpaper.saveAndSetup(item, 6, null);
                break;
            case R.id.btShare:
                // When signed in, share needs the detail fields from moreInfo and fails with a
                // message if share or user is still missing. Without sign-in, it goes through
                // saveAndSetup with code 8.
                if(OAuth.current().available()){
                    moreInfo(item, new MoreInfoListener() {
                        @Override
                        public void onComplete(Api2Item item) {
                            if(item.share!=null && item.user!=null)
                                OAuth.current().share(PreviewBaseActivity.this, item);
                            else Common.showMessage(PreviewBaseActivity.this, "获取数据失败。");
                        }
                    });
                }
                else{
                    wallpaper.saveAndSetup(item, 8, null);
                }
                break;
            case R.id.btDown:
                // Download runs only for online items.
                if(Common.isHttpUrl(item.image.small)) {
                    wallpaper.saveAndSetup(item, 1, null);
                }
                break;
            case R.id.btFav:
                // Favorites need sign-in; without it, loginAsk is called with code 12290. Only
                // items with a detail URL can be favorited, and the icon is refreshed later in
                // OnAuthComplete.
                if(OAuth.current().available()){
                    moreInfo(item, new MoreInfoListener() {
                        @Override
                        public void onComplete(Api2Item item) {
                            if(Common.stringHasContent(item.detail)){
                                if(item.share!=null && item.user!=null)
                                    OAuth.current().fav(item, PreviewBaseActivity.this, item);
                                else Common.showMessage(PreviewBaseActivity.this, "获取数据失败。");
                            }
                            else Common.showMessage(PreviewBaseActivity.this, "您只能收藏爱壁纸中的壁纸");
                        }
                    });
                }
                else OAuth.current().loginAsk(this, 12290, "收藏壁纸");
                break;
            case R.id.btDelete:
                // Deletion asks for confirmation and applies only to local items.
                if(!Common.isHttpUrl(item.image.small)) {
                    Common.alert(this).setTitle(R.string.warn).setMessage(R.string.local_delete_tip)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteFile();
                                }
                            }).create().show();
                }
                break;
            case R.id.telto_click:
                try {
                    // The tag is set by showTel. Any exception in this block, including one from a
                    // missing tag, is caught and printed.
                    Api2ClicktoApps app = (Api2ClicktoApps)view.getTag();
                    // A phone number opens the dialer; without one, the entry's web link is opened
                    // instead.
                    if (Common.stringHasContent(app.phone)) {
                        Uri telUri = Uri.parse("tel:" + app.phone);
                        Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    else {
                        Common.goWeb(this, app.link, app.name);
                    }
                    // Each tap is reported to app.analyze with the entry key and the device Wi-Fi
                    // MAC.
                    TreeMap<String, String> map = new TreeMap<String, String>();
                    map.put("key", app.key);
                    map.put("mac", Common.getWifiMac(this));
                    HttpEx.postAsync(app.analyze, map, null);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.txIt:
                // Tapping the text flips the checkbox, and checkChangeListener then expands or
                // collapses the panel.
                CheckBox cb = (CheckBox) findViewById(R.id.linear3).findViewById(R.id.cbIt);
                cb.setChecked(!cb.isChecked());
                break;
            case R.id.btIt1:
            case R.id.btIt2:
            case R.id.btIt3:
                // The tag is set by showIt; buttons without a link have a null tag and do nothing.
                Api2Item.Api2ImageTextUrl url = (Api2Item.Api2ImageTextUrl) view.getTag();
                if (url != null)
                    startActivity(new Intent(this, HelpActivity.class).putExtra("url", url.link).putExtra("name", url.name));
                break;
        }
    }

    /**
     * When user is missing and a detail URL exists, fetches the detail and copies share, number,
     * user, key and group_id into the same item, so later calls skip the fetch. A result with an
     * empty key shows a failure message and never calls the listener; in every other case the
     * listener runs right away.
     */
    protected void moreInfo(final Api2Item item, final MoreInfoListener listener){
        if(item.user==null && item.detail!=null){
            JsonEx.parseUrlAsync(item.detail, Api2Item.class, new JsonEx.OnJsonParsedListener<Api2Item>() {
                @Override
                public void OnJsonParsed(String url, Api2Item detail) {
                    if (detail != null && Common.stringHasContent(detail.key)){
                        item.share = detail.share;
                        item.number = detail.number;
                        item.user = detail.user;
                        item.key = detail.key;
                        item.group_id = detail.group_id;
                        listener.onComplete(item);
                    }
                    else Common.showMessage(PreviewBaseActivity.this, "获取数据失败。");
                }
            });
        }
        else {
            listener.onComplete(item);
        }
    }

    @Override
    public final void onClick(View view) {
        onFuncClick( view,  currentItem());
    }

    @Override
    public void onBackPressed() {
        // The current position goes back as the result code, so the caller can move to the same
        // item.
        setResult(currentPosition());
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // viewPager is null when onCreate finished early for lack of data.
        if(requestCode==LOCAL_DELETE && viewPager!=null){
            viewPager.setCurrentItem(resultCode, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void OnAuthComplete(int op, boolean succeed, Object... objects) {
        // Op 4097 with success carries the item in objects[0]; only the favorite icon is refreshed
        // from item.fav().
        if(op == 4097 && succeed){
            Api2Item item = (Api2Item) objects[0];
            ImageView image = (ImageView)findViewById(R.id.btFav);
            image.setImageResource(item.fav() ? R.drawable.preview_faved : R.drawable.preview_fav);
        }
    }

    /**
     * Hook called on each scroll state change; empty by default.
     */
    protected void onViewPagerScrollStateChanged(int state) {}

    /**
     * Hook called for each selected page that has an item; empty by default.
     */
    protected void onViewPagerSelected(int pos) {}
}
