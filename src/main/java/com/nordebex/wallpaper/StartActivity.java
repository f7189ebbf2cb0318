/*
 * Home screen with three parts: a grid of up to 32 index images, a collapsible panel, and a
 * carousel of special-topic tiles. The carousel pages through a ViewFlipper, with a RadioGroup as
 * the page indicator. Content arrives through start(ApiRoot), which the first time stores the api,
 * fills the grid and builds the carousel with resetSpecial. Later calls only re-expand the panel.
 * Checking a radio button selects the matching flipper page with a directional slide and restarts
 * a 5-second timer. That timer's runnable checks the next button, and flings step one page back or
 * forward. orientation rebuilds the grid adapter and the carousel for the new column counts.
 */
package com.nordebex.wallpaper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nordebex.wallpaper.controls.BitmapActivity;
import com.nordebex.wallpaper.controls.ImageAdapter;
import com.nordebex.wallpaper.controls.ListOnItemLongClickListener;
import com.nordebex.wallpaper.controls.MainActivity;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.ApiList;
import com.nordebex.wallpaper.model.ApiRoot;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends BitmapActivity implements MainActivity {
	
	private View startBottom = null;
	private View btn1;
	private Handler iHandler = new Handler();
	private ImageAdapter adapter = null;
	private AbsListView.OnScrollListener listener = null;
	private List<Api2Item> data = null;
	
	/**
	 * True while the panel is expanded; startAnim and start keep it in step with the UI.
	 */
	private boolean state = true;
	private ApiRoot api = null;

	private View.OnClickListener specialListener = null;
	private View.OnTouchListener touchListener = null;
	
	/**
	 * Makes start load data only on its first non-null call.
	 */
	private boolean isFirst = true;
	private Animation anim_off,anim_on;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);

		View btnAuto = findViewById(R.id.btnAuto);
		btnAuto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(StartActivity.this, AutoChangeActivity.class));
			}
		});

		View btnLuck = findViewById(R.id.btnLuck);
		btnLuck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (api != null && api.tryluck != null && api.tryluck.api != null) {
					Intent intent = new Intent(StartActivity.this, LuckActivity.class);
					intent.putExtra("url", api.tryluck.api);
					startActivity(intent);
				}
			}
		});

		View v1 = findViewById(R.id.linearLayout2);
		v1.setVisibility(state ? View.VISIBLE : View.GONE);
		anim_off = AnimationUtils.loadAnimation(this,R.anim.vertical_expand_off);
		anim_on = AnimationUtils.loadAnimation(this,R.anim.vertical_expand_on);
		// Collapsing hides linearLayout2 only after the animation ends, while expanding shows it
		// as the animation starts, so both animations stay visible.
		anim_off.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				View v1 = findViewById(R.id.linearLayout2);
				v1.setVisibility(View.GONE);
			}
			
		});
		anim_on.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				View v1 = findViewById(R.id.linearLayout2);
				v1.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {}
			
		});

		ImageButton button = (ImageButton) findViewById(R.id.imageButton1);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startAnim(!state);
			}
		});
		
		// Must exist before resetSpecial clears and fills it.
		roundViews = new ArrayList<ImageView>();
		
		int cols = 2;
		Size size = Common.getPixels(this, false);
		if (size.x > size.y) {
			cols = 4;
		}
		final GridView grid1 = (GridView) findViewById(R.id.gridviewofstart);
		grid1.setNumColumns(cols);
		data = new ArrayList<Api2Item>();
		adapter = new ImageAdapter(this, data);
		adapter.setNumColumns(cols);
		grid1.setAdapter(adapter);
		grid1.setSelector(new ColorDrawable(Color.TRANSPARENT));
		AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) { // 当某个item点击时调用
				ApiList.Item item = (ApiList.Item) adapter.getItemAtPosition(position);
				startActivity(new Intent(StartActivity.this, DetailActivity.class).putExtra("url", item.image.big)
						.putExtra("detail", item.detail).putExtra("thumb", item.image.small));
			}
		};
		grid1.setOnItemClickListener(clickListener);
		AdapterView.OnItemLongClickListener longClickListener = new ListOnItemLongClickListener(this);
		grid1.setOnItemLongClickListener(longClickListener);
		startBottom = findViewById(R.id.startBottom);
		listener = new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// The bottom view is shown only while the grid is scrolled to its end.
				if (firstVisibleItem + visibleItemCount >= totalItemCount)
				{
					startBottom.setVisibility(View.VISIBLE);
				} else {
					startBottom.setVisibility(View.GONE);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// btn1 is hidden while the finger drags the grid. Any scroll state change also
				// collapses an expanded panel.
				btn1.setVisibility(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ? View.GONE : View.VISIBLE);
				if( state ){
					startAnim(false);
				}
			}

		};
		grid1.setOnScrollListener(listener);

		btn1 = findViewById(R.id.button1);
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (api != null && api.tryluck != null && api.tryluck.api != null) {
					Intent intent = new Intent(StartActivity.this, LuckActivity.class);
					intent.putExtra("url", api.tryluck.api);
					startActivity(intent);
				}
			}
		});
		
		// resetSpecial gives each button the id of its page index, so checkedId doubles as the
		// flipper child index. The -1 sent by clearCheck is ignored.
		final RadioGroup gp = (RadioGroup)findViewById(R.id.radioGroup1);
		gp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if( checkedId != -1 ){
					// A pending auto-advance is dropped so the 5-second wait restarts from this
					// change.
					iHandler.removeCallbacks(roundRunnable);
					ViewFlipper flipper = (ViewFlipper)findViewById(R.id.viewFlipper1);
					int old = flipper.getDisplayedChild();
					if( old != checkedId ){
						// Moving to a lower page slides right and moving to a higher page slides
						// left.
						if( old > checkedId ){
							flipper.setInAnimation(getApplicationContext(), R.anim.push_right_in);
				        	flipper.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
						}else if( old < checkedId ){
							flipper.setInAnimation(getApplicationContext(), R.anim.push_left_in);
				        	flipper.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
						}else{
							flipper.setInAnimation(null);
				        	flipper.setOutAnimation(null);
						}
						flipper.setDisplayedChild(checkedId);
						iHandler.postDelayed(roundRunnable, 5000);
					}
				}
			}
			
		});
		// Fed both by onTouchEvent and by the tiles' touch listener, so flings work over the
		// carousel.
		mGestureDetector=new GestureDetector(new GestureDetectorListener());
	}
	private GestureDetector mGestureDetector;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Records the new state first. The icon shows up when expanded, and the animation runs on
	 * linearLayout1.
	 */
	private void startAnim(boolean b){
		state = b;
		ImageButton button = (ImageButton) findViewById(R.id.imageButton1);
		button.setImageResource(b ? R.drawable.up : R.drawable.down);
		View v1 = findViewById(R.id.linearLayout1);
		v1.startAnimation(b ? anim_on : anim_off);
	}
	
	/**
	 * Rebuilds the carousel from scratch: the indicator, the flipper pages and roundViews are
	 * cleared, then refilled from api.special.data. Nothing happens before start has stored an
	 * api.
	 */
	private void resetSpecial(boolean b){
		if( api == null ){return;}
		RadioGroup rg = (RadioGroup)findViewById(R.id.radioGroup1);
		rg.clearCheck();
		rg.removeAllViews();
		ViewFlipper flipper = (ViewFlipper)findViewById(R.id.viewFlipper1);
		flipper.removeAllViews();
		roundViews.clear();
		Size size = Common.getPixels(this, false);
		// Three tiles per page when the screen is taller than wide, six otherwise, each a square
		// of width / cols, e.g. 1080 / 3 = 360 px.
		int cols = 3;
		int w = size.x / cols;
		if (size.x > size.y) {
			cols = 6;
			w = size.x / cols;
		}
		int count = api.special.data.size();
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(w,w);
		// Only full pages are built: i steps by cols while i <= count - cols. For example count 8
		// with cols 3 gives pages at 0 and 3, and items 6 and 7 are not shown. With fewer items
		// than cols there are no pages.
		for(int i=0; i<count-cols+1; i += cols){
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			for(int j=0; j<cols; j++){
				View view = this.getLayoutInflater().inflate(R.layout.round_item, null);
				layout.addView(view);
				ApiRoot.SpecialApi jitem = api.special.data.get(i+j);
				FrameLayout frame1 = (FrameLayout)view.findViewById(R.id.frame1);
				frame1.setLayoutParams(layoutparams);
				// The tag carries the SpecialApi item that specialListener opens. The touch
				// listener forwards events to the gesture detector.
				frame1.setOnClickListener(specialListener);
				frame1.setTag(jitem);
				frame1.setOnTouchListener(touchListener);
				ImageView view1 = (ImageView)view.findViewById(R.id.image1);
				view1.setTag(jitem);
				put(view1,jitem.image.small);
				TextView text1 = (TextView)view.findViewById(R.id.text1);
				text1.setText(jitem.name);
				roundViews.add(view1);
			}
			flipper.addView(layout);
			RadioButton rb = new RadioButton(this);
			layout.setTag(rb);
			// The button id equals the page index, matching the order in which pages are added to
			// the flipper.
			rb.setId(i/cols);
			rb.setBackgroundResource(R.drawable.round_check);
			Bitmap bitmap = null;
			// An empty BitmapDrawable replaces the radio mark, so only the round_check background
			// shows the state.
			rb.setButtonDrawable(new BitmapDrawable(bitmap));
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,10,1);
			rb.setLayoutParams(params);
			rg.addView(rb);
			// Checking page 0 fires the change listener, but the flipper already shows child 0, so
			// nothing moves.
			if( i == 0 ){
				rb.setChecked(true);
			}
		}
		// Starts the first auto-advance. Each later tick reposts itself through the check-change
		// listener.
		iHandler.postDelayed(roundRunnable, 5000);
	}

	private List<ImageView> roundViews;
	/**
	 * Checks the button after the checked one, wrapping to the first, e.g. with 3 pages the
	 * checked index 2 gives 3, which becomes 0.
	 */
	private Runnable roundRunnable = new Runnable() {

		@Override
		public void run() {
			RadioGroup rg = (RadioGroup)findViewById(R.id.radioGroup1);
			int count = rg.getChildCount();
			// With zero or one page the runnable returns without checking anything, so no new tick
			// is posted and rotation stops.
			if( count <= 1 ){return;}
			
			int checkedId = rg.getCheckedRadioButtonId();
			int idx = 0;
			for(; idx<count; idx++){
				if( rg.getChildAt(idx).getId() == checkedId ){
					idx++;
					break;
				}
			}
			if(idx>=count){
				idx = 0;
			}
			
			RadioButton rb = (RadioButton)rg.getChildAt(idx);
			rb.setChecked(true);
		}
	};
	
	private class GestureDetectorListener implements GestureDetector.OnGestureListener {

		public boolean onDown(MotionEvent e) {
			return false;
		}

		/**
		 * Finds the checked page, then a finger moving left steps one page back and moving right
		 * steps one forward, both wrapping around. Zero horizontal movement returns false and
		 * changes nothing.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean b = false;
			RadioGroup rg = (RadioGroup)findViewById(R.id.radioGroup1);
			int count = rg.getChildCount();
			if( count <= 1 ){return b;}
			
			int checkedId = rg.getCheckedRadioButtonId();
			int idx = 0;
			for(; idx<count; idx++){
				if( rg.getChildAt(idx).getId() == checkedId ){
					break;
				}
			}
			
			if( e1.getX() > e2.getX() ){
				idx--;
				if( idx<0 ){
					idx = count - 1;
				}
			}else if( e1.getX() < e2.getX() ){
				idx++;
				if( idx>=count ){
					idx = 0;
				}
			}else{
				return b;
			}
			
			RadioButton rb = (RadioButton)rg.getChildAt(idx);
			rb.setChecked(true);
			b = true;
			return b;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}

	@Override
	public void start(ApiRoot api) {
		if (api == null) {
			return;
		}
		// Every call re-expands the panel, even after the first load.
		state = true;
		View v1 = findViewById(R.id.linearLayout2);
		v1.setVisibility(state ? View.VISIBLE : View.GONE);
		if( isFirst ){
			this.api = api;
			
			int datacount = api.indexdata.data.size();
			// The grid takes at most the first 32 index items.
			for (int i = 0; i < datacount && i < 32; i++) {
				data.add(api.indexdata.data.get(i));
			}
			adapter.notifyDataSetChanged();
			
			// Any exception while building the carousel is swallowed, and isFirst is still
			// cleared, so the carousel is not retried here.
			try{
				specialListener = new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						ApiRoot.SpecialApi item = (ApiRoot.SpecialApi)arg0.getTag();
						Intent intent = new Intent(StartActivity.this, SpecialActivity.class);
						intent.putExtra("url", item.detail);
						startActivity(intent);
					}
				};
				touchListener = new View.OnTouchListener(){

					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						return mGestureDetector.onTouchEvent(arg1);
					}};
					
				Size dispsize = Common.getPixels(this);
				resetSpecial(dispsize.x > dispsize.y);
			}catch(Exception e){}

			isFirst = false;
		}
	}

	@Override
	protected void onDestroy() {
		// Removes a queued auto-advance so it does not run after the activity is destroyed.
		iHandler.removeCallbacks(roundRunnable);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without reaching super, so the default back handling in
		// Activity.onKeyDown is skipped here.
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void orientation(boolean b) {
		// b true means landscape and four columns. A new adapter over the same data is attached,
		// and the carousel is rebuilt.
		int cols = 2;
		if (b) {
			cols = 4;
		}
		final GridView grid1 = (GridView) findViewById(R.id.gridviewofstart);
		grid1.setNumColumns(cols);
		adapter = new ImageAdapter(this, data);
		adapter.setNumColumns(cols);
		grid1.setOnScrollListener(listener);
		grid1.setAdapter(adapter);
		resetSpecial(b);
	}
}
