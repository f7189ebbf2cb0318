package com.nordebex.wallpaper.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.ImageXView;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Md5Utils;
import com.nordebex.wallpaper.library.Rand;
import com.nordebex.wallpaper.model.Api2Item;

/**
 * Preview pager for ad images. It reveals its frame with a random fly-in, and any ad button tap
 * closes it.
 */
public class PreviewAdActivity extends PreviewBaseActivity {
	
	protected PagerAdapter genAdapter(){
		return new AdAdapter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View frame1 = findViewById(R.id.frame1);
		// Hidden until the delayed animation in anim() makes it visible, so it never shows in its
		// final place before the fly-in.
		frame1.setVisibility(View.GONE);
		
		new Handler().postDelayed(new Runnable() {
							
			@Override
			public void run() {
				anim();
			}
		} , 200);
	}
	
	@Override
	protected void onViewPagerSelected(int position) {
		Api2Item item = currentItem();
		// Items with image_text show rlIt instead of cbIt, drop the tap handler and lift the line
		// limit so the full text shows.
		if(item.image_text != null){
			View linear3 = findViewById(R.id.linear3);
			linear3.findViewById(R.id.rlIt).setVisibility(View.VISIBLE);
			linear3.findViewById(R.id.cbIt).setVisibility(View.GONE);
			TextView txIt = (TextView) linear3.findViewById(R.id.txIt);
			txIt.setOnClickListener(null);
			txIt.setMaxLines(Integer.MAX_VALUE);
		}
	}
	
	@Override
	protected void onFuncClick(View view,Api2Item item){
		super.onFuncClick(view,item);
		switch (view.getId()){
		case R.id.btIt1: case R.id.btIt2: case R.id.btIt3: 
			finish();
			break;
		}
	}
	
	private void anim(){
		View frame1 = findViewById(R.id.frame1);
		frame1.setVisibility(View.VISIBLE);
        AnimationSet as = new AnimationSet(true); 
        // The difference of two floats in [0,1) lies in (-1,1). Doubled, the start offset is
        // within ±2 view sizes, e.g. (0.7 - 0.2) * 2 = 1.0 view width.
        float fx = (Rand.nextFloat() - Rand.nextFloat()) * 2.0f;
        float fy = (Rand.nextFloat() - Rand.nextFloat()) * 2.0f; 
        TranslateAnimation ta=new TranslateAnimation(Animation.RELATIVE_TO_SELF,  
                    fx, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  
                    fy, Animation.RELATIVE_TO_SELF, 0.0f);   
        as.addAnimation(ta);
        // Grows from zero size about the view centre while it translates and rotates.
        ScaleAnimation sa = new ScaleAnimation(0f, 1.0f, 0f, 1.0f, 
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        as.addAnimation(sa);
        // The start angle is within ±180 degrees, e.g. (0.1 - 0.6) * 180 = -90.
        float fr = (Rand.nextFloat() - Rand.nextFloat()) * 180.0f;
        RotateAnimation ra = new RotateAnimation(fr,0.0f,  
        	Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);  
        as.addAnimation(ra);
        as.setDuration(1000);  
        as.setInterpolator(new DecelerateInterpolator());  
        findViewById(R.id.frame1).startAnimation(as);
	}
	
	
	/**
	 * Only one skipped ad is remembered. The MD5 of its image URL replaces any earlier value under
	 * "skip.ad.home".
	 */
	public static void skip(Context context,Api2Item.Api2ImageText image_text){
		SharedPreferences preferences = context.getSharedPreferences("Configuration", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("skip.ad.home", Md5Utils.computeMD5(image_text.image));
		editor.apply();
	}
	
	public static boolean isSkip(Context context,Api2Item.Api2ImageText image_text){
		SharedPreferences preferences = context.getSharedPreferences("Configuration", Context.MODE_PRIVATE);
		// If nothing is stored, equals(null) is false, so the ad is not skipped.
		return Md5Utils.computeMD5(image_text.image).equals(preferences.getString("skip.ad.home", null));
	}
	
	class AdAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Cancels a pending load before removal so a late result does not land in a discarded
			// page.
			BitmapTask.cancelPotentialWork((View) object);
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Api2Item item = mData.get(position);
			ImageXView fullView = new ImageXView(PreviewAdActivity.this);
			fullView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			container.addView(fullView, 0);
			// A null item leaves the page empty.
			if (item != null) {
				int width = Common.getMinPixels(PreviewAdActivity.this);
				BitmapTask.loadBitmap(item.image_text.image, fullView, width,true);
			}
			return fullView;
		}
	}

}
