/*
 * Shows the image file named by the "file" extra full screen in a TouchView, with zoom in, zoom
 * out, reset and return buttons. Each button carries a constant tag, and one shared listener
 * switches on it. TouchView reports through onChanged whether a reset is possible, and that
 * toggles the reset button. Back and return both call restoreBitmap2 on the application object,
 * and onComplate finishes the activity. The activity owns the decoded bitmap and recycles it in
 * onDestroy.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.nordebex.wallpaper.controls.LoveApplication;
import com.nordebex.wallpaper.controls.TouchView;
import com.nordebex.wallpaper.library.BitmapHelper;
import com.nordebex.wallpaper.library.Common;

public class FullScreenActivity extends Activity implements TouchView.OnChangedListener,BitmapHelper.OnRestoreBitmapListener{

	private final int SCALUP = 4097;
	private final int SCALDOWN = 4098;
	private final int RESET = 4096;
	private final int RETURN = 8193;
	/**
	 * draw stays null when extras are missing or decoding fails, which is why onDestroy checks it.
	 */
	BitmapDrawable draw;

	private View btnReset = null;
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(draw != null){
			draw.getBitmap().recycle();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns true after restoreBitmap2, so the default back handling does not also run.
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			LoveApplication.from(this).restoreBitmap2(this);
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		this.setContentView(R.layout.fullscreen);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// A missing bundle or missing "file" key shows an error and returns, so nothing below
		// runs.
		if( (extras)==null || (!extras.containsKey("file")) ){
			Common.showMessage(this, R.string.fullscreenerror);
			finish();
			return;
		}
		
		String file = extras.getString("file");
		
		try {
			// The application's bitmap is cleared before this file is decoded.
			LoveApplication.from(this).clearBitmap();
			// createFromPath returns null when the file cannot be decoded, and that falls through
			// to the error message below.
			draw = (BitmapDrawable) BitmapDrawable.createFromPath(file);
			if(draw != null){
				
	            final TouchView tv =(TouchView)findViewById(R.id.image1);
	            tv.setListener(this);
	            tv.setImageDrawable(draw);
				tv.setBackgroundColor(Color.BLACK);
				
				View.OnClickListener listener = new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						switch((Integer)v.getTag()){
						case SCALUP:tv.scaleUp();break;
						case SCALDOWN:tv.scaleDown();break;
						case RESET:tv.reset();break;
						case RETURN:LoveApplication.from(FullScreenActivity.this).restoreBitmap2(FullScreenActivity.this);break;
						}
					}
					
				};
				
				View t = findViewById(R.id.btnScalUp);
				t.setTag(SCALUP);
				t.setOnClickListener(listener);
				
				t = findViewById(R.id.btnScalDown);
				t.setTag(SCALDOWN);
				t.setOnClickListener(listener);
				
				btnReset = findViewById(R.id.btnReset);
				btnReset.setTag(RESET);
				btnReset.setOnClickListener(listener);
				// The reset button starts hidden until onChanged reports that reset is possible.
				btnReset.setVisibility(View.INVISIBLE);
				
				t = findViewById(R.id.btnReturn);
				t.setTag(RETURN);
				t.setOnClickListener(listener);
				
				// This return skips the error path, which is reached only after a null drawable,
				// an Exception or an OutOfMemoryError.
				return;
			}
		}catch (Exception e1) {
			e1.printStackTrace();
		}catch (OutOfMemoryError e){
			e.printStackTrace();
		}
		
		Common.showMessage(this, R.string.fullscreenerror);
		finish();
		
	}

    @Override
    public void onChanged(boolean canReset) {
    	
    	if(canReset){
    		btnReset.setVisibility(View.VISIBLE);
    	}else{
    		btnReset.setVisibility(View.INVISIBLE);
    	}
    }
    
    @Override
    public void onComplate() {
    	// Called back through one of the implemented listener interfaces.
    	finish();
    }
}
