/*
 * Shows a full-screen, zoomable pager of wallpaper images, started from PreviewImageActivity with
 * the "index", "full" and "scale" extras. Each page loads a small image under the zoomable one,
 * then the big image. The BitmapComplete callbacks show a spinner while the big image loads and
 * hide the small image once it succeeds. A vertical fling closes the screen with result 12289 so
 * the caller closes as well. A photo tap with "full" set returns currentPosition() as the result
 * code.
 */
package com.nordebex.wallpaper.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapComplete;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Item;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewFullActivity extends PreviewBaseActivity implements  PhotoViewAttacher.OnPhotoTapListener ,BitmapComplete{
	
	private GestureDetector gesture;
    private Size display;
    /**
     * Read from the "scale" extra, which a double tap in PreviewImageActivity sets; when true,
     * both images on each page use CENTER_CROP.
     */
    private boolean mScale;
	
	@Override
	protected PagerAdapter genAdapter(){
		return new SamplePagerAdapter();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.scale_open_enter, R.anim.scale_open_exit);
		
		display = Common.getPixels(this);
		mScale = getIntent().getBooleanExtra("scale", false);
		gesture = new GestureDetector(this,new GestureDetector.SimpleOnGestureListener() {
			
			@Override
			public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
				return flingClose(e1, e2, velocityX, velocityY);
			}
			
        });
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			// When the detector handles a gesture, such as a closing fling, the event becomes a
			// cancel so the pager and PhotoView drop it instead of also acting on it.
			if(gesture.onTouchEvent(ev)){
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
		} catch (Exception e) {
		}
        // Exceptions from either dispatch are swallowed; if the base dispatch throws, the event is
        // reported as not consumed.
        boolean result = false;
		try {
			result = super.dispatchTouchEvent(ev);
		} catch (Exception e) {
		}
        return result;
	}
	
	private boolean flingClose(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Both events are checked because GestureDetector can pass a null first event to onFling.
		if (e1 != null && e2 != null && 
		        Common.flingCloseWithY(e1, e2, velocityX, velocityY,display)){
			
		    // tells the calling preview to close as well
		    setResult(12289);
		    finish();
		    return true;
		}
		return false;
	}
	
	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish() so the scale-close animation replaces the default exit
		// transition.
		overridePendingTransition(R.anim.scale_close_enter, R.anim.scale_close_exit);
	}
	
	@Override
	public void onPhotoTap(View view, float x, float y) {
		// Acts only when the activity was opened with "full" set; the result code carries
		// currentPosition() back to the caller.
		if(getIntent().getBooleanExtra("full", false)){
			setResult(currentPosition());
			finish();
		}
	}

	private class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = getLayoutInflater().inflate(R.layout.preview_full_item, null);
			PhotoView photoView = (PhotoView) view.findViewById(R.id.image1);
			ImageView imageView = (ImageView) view.findViewById(R.id.image2);
			photoView.setOnPhotoTapListener(PreviewFullActivity.this);
			if(mScale){
				photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			Api2Item item = mData.get(position);
			BitmapTask.loadBitmap(item.image.small, imageView, minWidth, true);
			// The page view itself is passed as the callback object, so onStart and onComplete can
			// find that page's spinner and small image.
			BitmapTask.loadBitmap(item.image.big, photoView, minWidth, false,view,PreviewFullActivity.this);
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Cancels any load still bound to the page before the page leaves the pager.
			BitmapTask.cancelPotentialWork((View) object);
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}
	}

	@Override
	public void onStart(String url, ImageView imageView, Object object) {
		((View)object).findViewById(R.id.progress1).setVisibility(View.VISIBLE);
	}

	@Override
	public void onProgress(String url, ImageView imageView, Object object, int progress) {
		
	}

	@Override
	public void onComplete(String url, ImageView imageView, boolean result, Object object) {
		((View)object).findViewById(R.id.progress1).setVisibility(View.INVISIBLE);
        // The small placeholder is hidden only when the big image loaded; on failure it stays
        // visible.
        if (result) {
            ((View)object).findViewById(R.id.image2).setVisibility(View.INVISIBLE);
        }
	}
}
