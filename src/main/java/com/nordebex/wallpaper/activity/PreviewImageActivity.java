/*
 * Pages through wallpaper images with one full-screen ImageXView per item, and every touch also
 * goes through a gesture detector. A vertical fling closes the screen. A single tap opens
 * PreviewFullActivity, and a double tap opens it with "scale" set. The full screen is started with
 * request code 12289, and when it returns that same code this screen finishes too. Each page
 * carries its item as its view tag, which lets the pager find the current page and lets onResume
 * reload every page's big image.
 */
package com.nordebex.wallpaper.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.ImageXView;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Item;

public class PreviewImageActivity extends PreviewBaseActivity {

	private GestureDetector gesture;
    private Size display;

    @Override
    protected PagerAdapter genAdapter() {
        return new SamplePagerAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.preview_open_enter, R.anim.preview_open_exit);
        
        display = Common.getPixels(this);
        gesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return flingClose(e1, e2, velocityX, velocityY);
            }

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return goFullActivity(e,false);
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return goFullActivity(e,true);
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
        });
    }
    
    
    @Override
	protected void onResume() {
		super.onResume();
		if(adapter != null){
			try {
				ViewPager vp = (ViewPager) this.findViewById(R.id.pager);
				if(vp != null){
				int position = vp.getCurrentItem();
				// Guards against an empty list or a stale pager index before mData is read.
				if(position >= 0 &&  position < this.mData.size()){
					int count = vp.getChildCount();
					View view = vp.findViewWithTag(this.mData.get(position));
					// Reloads every other page first and the current page last, so its load is
					// issued after the rest. Each child is cast to ImageXView with an Api2Item
					// tag, so a child of another type throws, and the exception is only logged.
					for (int n = 0; n < count; ++n) {
						View childView = vp.getChildAt(n);
						if (view != childView) {
							refresh(vp, childView, (Api2Item) childView.getTag());
						}
					}
					if(view != null)
					refresh(vp, view, (Api2Item) view.getTag());
				}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public void refresh(ViewGroup container, View childView, Api2Item object) {
    	ImageXView  fullView = (ImageXView) childView;
    	
    	BitmapTask.loadBitmap(object.image.big, fullView,this.minWidth);
    	
    }

    private boolean goFullActivity(MotionEvent e,boolean scale) {
		// Returning false leaves the tap unhandled, so dispatchTouchEvent does not turn it into a
		// cancel.
		if(currentItem() == null || !currentItem().enterable){
			return false;
		}
		View view = viewPager.findViewWithTag(currentItem());
		if(view == null)
			return false;
		
		Rect frame = new Rect();
		view.getLocalVisibleRect(frame);
		// Uses the raw event coordinates: the tap must fall inside the current page's visible rect
		// and outside linear1's hit rect, so taps on that view do not open the full screen.
		if(!frame.contains((int)e.getX(),(int)e.getY()))
			return false;
		
		view = findViewById(R.id.linear1);
		view.getHitRect(frame);
		if(frame.contains((int)e.getX(),(int)e.getY()))
			return false;
		
		Intent intent = new Intent(PreviewImageActivity.this, PreviewFullActivity.class);
		// The list is passed through the application's dictionary under "data" instead of the
		// intent, together with the current page's index.
		LoveApplication.current().putDictionary("data", mData);
		intent.putExtra("index", currentPosition());
		intent.putExtra("full", true);
		intent.putExtra("scale", scale);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent,12289);
		return  true;
	}
    
	private boolean flingClose(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Common.flingCloseWithY(e1, e2, velocityX, velocityY,display)){
        	View view = viewPager.findViewWithTag(currentItem());
			// A scrollY above zero means the page is scrolled down, so the fling returns false
			// instead of closing.
			if(view != null && view.getScrollY() <= 0){
				finish();
				return true;
			}
        }
        return false;
    }
    
    @Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.preview_close_enter, R.anim.preview_close_exit);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Both codes must be 12289, which PreviewFullActivity sets only on its fling close; a
		// photo-tap result carries a page position instead.
		if(requestCode == 12289 && resultCode == 12289){
			finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(gesture.onTouchEvent(ev)){
			ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }

	private class SamplePagerAdapter extends PagerAdapter implements MoreInfoListener {

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			ImageXView photoView = new ImageXView(container.getContext());
			Size display = Common.getPixels(container.getContext());
			Size wallpaper = Common.getWallpaperSize(container.getContext());
			// CENTER_CROP applies only when both the screen size and the wallpaper size are
			// portrait; otherwise the view keeps its default scale type.
			if (display.isPortrait() && wallpaper.isPortrait()) {
				photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			Api2Item item = mData.get(position);
			photoView.setTag(item);

			handleImageItem(photoView, item);

			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			// Clears the item's user before moreInfo runs; when it completes, onComplete calls
			// onPageSelected again only if the item is still current.
			item.user = null;
			moreInfo(item,this);

			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			BitmapTask.cancelPotentialWork((View)object);
			container.removeView((View) object);
			
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void onComplete(Api2Item item) {
			if( item == currentItem()){
				pagerChange.onPageSelected(viewPager.getCurrentItem());
			}
		}
	}


	/**
	 * Protected so that a subclass can change how a page's image is loaded; by default the big
	 * image is loaded at minWidth.
	 */
	protected void handleImageItem(ImageXView photoView, Api2Item item) {
		BitmapTask.loadBitmap(item.image.big, photoView, minWidth);
	}

}
