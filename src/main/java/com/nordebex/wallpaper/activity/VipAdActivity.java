/*
 * Shows four full-screen promotional images in a ViewPager, with a CircleFlowIndicator tracking
 * the current page. Each page's drawable is read on a background AsyncTask, so page creation
 * returns an ImageView at once and the image appears when the read ends. The activity closes when
 * the user is on the last page and either taps once or ends a drag with no page change, which is
 * how a swipe past the end is detected. A GestureDetector fed from dispatchTouchEvent supplies the
 * tap.
 */
package com.nordebex.wallpaper.activity;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.CircleFlowIndicator;

public class VipAdActivity extends CoreActivity {
    /**
     * Page order. The indicator count, the adapter count and both last-page checks derive from
     * this array's length, so an image added here needs no other change.
     */
    private int [] imgs = new int[]{R.drawable.vip_ad_01, R.drawable.vip_ad_02, R.drawable.vip_ad_03, R.drawable.vip_ad_04};
    GestureDetector generic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vipad);
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        final CircleFlowIndicator indicator = (CircleFlowIndicator) findViewById(R.id.indicator);
        indicator.setCount(imgs.length);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Previous scroll state, kept so the idle handler can tell how the scroll that just
            // ended began.
            private int old = 0;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                indicator.scrolled(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag that turns the page passes through SCROLL_STATE_SETTLING before going
                // idle, so old is DRAGGING at idle only when the drag was released without a page
                // change. On the last page, index 3 of 4, that means the user pushed past the end.
                if(state == ViewPager.SCROLL_STATE_IDLE){
                    if(old == ViewPager.SCROLL_STATE_DRAGGING && pager.getCurrentItem() >= imgs.length - 1){
                        finish();
                    }
                }
                old = state;
            }
        });
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return imgs.length;
            }
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                // Pages are not recycled: each call builds a new ImageView and starts a new read
                // task, and destroyItem removes that view again.
                final ImageView image = new ImageView(VipAdActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                AsyncTask<Void, Void, Drawable> drawableReadTask = new AsyncTask<Void, Void, Drawable>() {
                    @Override
                    protected Drawable doInBackground(Void... voids) {
                        return ContextCompat.getDrawable(VipAdActivity.this, imgs[position]);
                    }
                    @Override
                    protected void onPostExecute(Drawable result) {
                        image.setImageDrawable(result);
                        super.onPostExecute(result);
                    }
                };
                drawableReadTask.execute();
                container.addView(image);
                return image;
            }
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View)object);
            }
        };
        pager.setAdapter(adapter);
        generic = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // With four images, a confirmed single tap closes the screen only on page index 3;
                // taps on earlier pages do nothing.
                if(pager.getCurrentItem() >= imgs.length - 1){
                   finish();
                }
                return super.onSingleTapConfirmed(e);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector reports the event as handled, its action is rewritten to ACTION_CANCEL
        // before normal dispatch. The pager and its children then receive a cancel instead of the
        // original event.
        if(generic.onTouchEvent(ev)){
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }
}
