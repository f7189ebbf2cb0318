/*
 * Shows a five-page swipeable guide and keeps a page indicator in step with it. onCreate builds
 * one full-screen LinearLayout per page with createGuidePage and stores them in mListViews. It
 * hands them to a ViewPager through the inline PagerAdapter, which adds and removes those same
 * View objects by position, so each page view is created once and reused. A page-change listener
 * moves the PageIndicator's highlight to the selected page, and the back button finishes the
 * activity.
 */
package com.dradetor.api.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dradetor.api.R;
import com.dradetor.api.view.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class About extends Activity {
  private PageIndicator indicator;
  private ViewPager viewPager;
  private List<View> mListViews;
  /**
   * One LayoutParams instance is shared by every page layout and image view, all set to fill their
   * parent.
   */
  private LinearLayout.LayoutParams PARMS_FILL_PARENT = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
  /**
   * mListViews must be filled before this adapter is attached, because getCount and the item
   * methods read it directly.
   */
  PagerAdapter mPagerAdapter = new PagerAdapter(){
    @Override
    public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the page View itself as its key object, so an identity check is
      // enough to match a view to its page.
      return view == object;
    }

    @Override
    public int getCount() {
      return mListViews.size();
    }
    // Removes the view that instantiateItem added for the same position; the view stays in
    // mListViews and is added again when the user swipes back.
    @Override
    public void destroyItem(View container, int position, Object object){
      ((ViewPager) container).removeView(mListViews.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position){
      ((ViewPager) container).addView(mListViews.get(position));
      return  mListViews.get(position);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.user_guide);

    indicator = (PageIndicator) findViewById(R.id.pageIndicator);
    viewPager = (ViewPager) findViewById(R.id.viewpager);
    findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // create an array list to build the pages
    mListViews = new ArrayList<View>();

    // Pages are numbered from 1 here, while pager positions and indicator indices start at 0, so
    // page 1 sits at position 0.
    mListViews.add(createGuidePage(1));
    mListViews.add(createGuidePage(2));
    mListViews.add(createGuidePage(3));
    mListViews.add(createGuidePage(4));
    mListViews.add(createGuidePage(5));
    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int position){
        // Moves the highlight when a page becomes selected; scroll progress and state changes are
        // ignored.
        indicator.setCurrIndicator(position);
      }

      @Override
      public void onPageScrollStateChanged(int arg0) {}
      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {}

    });

    // The adapter is attached only after the list is complete, so getCount reports 5 from the
    // start.
    viewPager.setAdapter(mPagerAdapter);

    // The dot count comes from the list size, and dot 0 is marked because the pager opens on
    // position 0.
    indicator.setIndicator(mListViews.size());
    indicator.setCurrIndicator(0);
  }

  private LinearLayout createGuidePage(int page) {

    LinearLayout mMainLayout = new LinearLayout(About.this);
    mMainLayout.setBackgroundResource(R.drawable.background_full);
    mMainLayout.setLayoutParams(PARMS_FILL_PARENT);
    ImageView iv = new ImageView(About.this);
    iv.setLayoutParams(PARMS_FILL_PARENT);
    // A page number outside 1 to 5 leaves the ImageView empty, giving a page with only the
    // background.
    if(page == 1){
      iv.setImageResource(R.drawable.guid_page1);
    }else if(page == 2){
      iv.setImageResource(R.drawable.guid_page2);
    }else if(page == 3){
      iv.setImageResource(R.drawable.guid_page3);
    }else if(page == 4){
      iv.setImageResource(R.drawable.guid_page4);
    }else if(page == 5){
      iv.setImageResource(R.drawable.guid_page5);
    }
    mMainLayout.addView(iv);

    return mMainLayout;

  }
}
