/*
 * Lets the user crop an image described by a JSON CropInfo extra and writes the chosen region of
 * the full-size source file to the requested output path. onCreate decodes a downsampled bitmap,
 * and sampleSize links it to the source, so crop coordinates made on screen are multiplied back up
 * on save. Each size choice sets mSize, which every crop-box builder reads for aspect and minimum
 * size. startFaceDetection (run from onCreate and from reset) installs a centered default box and
 * sets it as mCrop, which onSaveClicked reads; the crop itself runs as a background job that
 * finishes with a result or a failure toast.
 */
package com.nordebex.wallpaper.cropimage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.CacheEx;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.ImageEx;
import com.nordebex.wallpaper.library.ImageInfo;
import com.nordebex.wallpaper.library.ScreenHelper;
import com.nordebex.wallpaper.ndk.BitmapDecoder;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class CropImage2 extends CropImageBase {
	
	/**
	 * Result code sent with an "out" extra holding the output path once the crop file is written.
	 */
	public static final int CROP_SAVED = 0x3001;

	private final Handler mHandler = new Handler();

	private boolean mCircleCrop = false;
	private CropImageView mImageView;

	private Bitmap mBitmap;

	CropInfo mInfo;
	CropInfo.CropSize mSize;

	/**
	 * Source width divided by decoded bitmap width, e.g. 4000 over 1000 gives 4.0; multiplying
	 * maps bitmap coordinates to file pixels, and dividing maps file pixels into the bitmap.
	 */
	private float sampleSize = 1.0f;
	/**
	 * Path that is decoded and later cropped; it becomes the transformed cache copy when the EXIF
	 * step succeeds.
	 */
	private String file = null;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// A missing or unparsable extra gives null, so the activity closes before any layout is
		// set.
		mInfo = CropInfo.fromJson(getIntent().getStringExtra("info"));
		if(mInfo == null) {
			Common.showMessage(this, "数据格式不正确.");
			finish();
			return;
		}

		setContentView(R.layout.cropimage2);

		mImageView = (CropImageView) findViewById(R.id.image);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (!mImageView.isHardwareAccelerated()) {
				mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

		try{
			file = mInfo.source;
			int exif = BitmapDecoder.getExif(file);
			// Above 1 the image is transformed into a cache file; if the file request or the
			// transform fails, the original path is kept.
			if(exif > 1){
				File tmp = CacheEx.requestFile(file);
				if(tmp != null && BitmapDecoder.transfromWithExif(file, tmp.getAbsolutePath(), exif)){
					file = tmp.getAbsolutePath();
				}
			}
			ImageInfo info = ImageEx.handle(file);
			if(info != null) {
				int pixels = Common.getMinPixels(this);
				if(ScreenHelper.isScreenLarge4(this)){ 
					pixels = (int) (pixels / 1.5f);
				}
				
				BitmapFactory.Options options = null;
				if (info.width / pixels > 1 ){
					options = new BitmapFactory.Options();  
					// Integer ratio, used only when it is at least 2: width 4000 with 1080 pixels
					// gives 3, and since BitmapFactory rounds inSampleSize down to a power of two
					// this decodes at 2000 wide.
					options.inSampleSize = info.width / pixels;
				}
				
				mBitmap = BitmapFactory.decodeFile(file, options);
				// Taken from the decoded width, not inSampleSize, because the decoder may round
				// the sample size.
				sampleSize = info.width * 1.0f / mBitmap.getWidth();
			}
		}catch(OutOfMemoryError e){
			LoveApplication.current().isOOM = true;
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}catch(Error e){
			e.printStackTrace();
		}

		if(mBitmap == null) {
			Common.showMessage(this, R.string.include_failed);
			finish();
			return ;
		}
		
		if (mInfo.sizes != null && mInfo.sizes.length > 0) {
			RadioGroup radios = (RadioGroup) findViewById(R.id.mode);
			radios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					mSize = (CropInfo.CropSize) group.findViewById(checkedId).getTag();
					// For the first button this runs before any highlight view exists, so reset
					// returns at once and the box built at the end of onCreate already uses this
					// mSize.
					reset();
				}
			});
			for (CropInfo.CropSize size : mInfo.sizes) {
				RadioButton radio = new RadioButton(this);
				radio.setText(String.format("%d*%d", size.outputX, size.outputY));
				radio.setTextColor(Color.WHITE);
				radio.setTag(size);
				radios.addView(radio);
				if (radios.getChildCount() == 1) {
					radio.setChecked(true);
				}
			}
			// A single size stays checked but its choice is hidden.
			if (radios.getChildCount() <= 1) {
				radios.setVisibility(View.GONE);
			}
		}
		
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveClicked();
			}
		});
		
		startFaceDetection();
	}

	/**
	 * Picks the toast shown by exit; saveOutput clears it before posting exit on failure.
	 */
	public boolean exitCode = true;
	
	public Runnable exit = new Runnable() {
		@Override
		public void run() {
			if(exitCode){
				Toast.makeText(CropImage2.this, R.string.setwallpaper_succeeded, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(CropImage2.this, R.string.setwallpaper_failed, Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	};
	
	private HighlightView highlightView = null;

	private void reset(){
		// startFaceDetection queues a rebuild that later replaces highlightView; meanwhile the
		// current box is reshaped at once below.
		if(highlightView != null){
			startFaceDetection();
		} else {
			return;
		}

		float mAspectX = 0;
		if (mSize != null) {
			mAspectX = mSize.aspectX;
		}
		float mAspectY = 0;
		if (mSize != null) {
			mAspectY = mSize.aspectY;
		}

		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		Rect imageRect = new Rect(0, 0, width, height);

		// Keep the current crop height and center the new width on the old crop
		Rect rect = highlightView.getCropRect();
		int x = rect.left;
		int y = rect.top;
		int cropHeight = rect.height();

		// Example: old box 300 wide and 300 high with 16:9 gives width 533.3 and offset -116.7,
		// then the shifts below pull it inside the bitmap.
		float cropWidth = cropHeight * mAspectX / mAspectY;
		float offset = ((float)rect.width() - cropWidth) / 2;
		RectF cropRect = new RectF(x+offset, y, (x+offset)+cropWidth, y + cropHeight);
		if (cropRect.left < 0) {
			cropRect.offset(-cropRect.left, 0);
		}
		// Applied after the left shift, so a box wider than the bitmap ends up aligned to the
		// right edge.
		if (cropRect.right > width) {
			cropRect.offset(width - cropRect.right, 0);
		}

		Rect min = null;
		if(mSize != null && mSize.minX > 0 && mSize.minY > 0){
			// Minimum sizes are in source pixels; with sampleSize 2 a minX of 1080 becomes 540
			// bitmap pixels.
			min = new Rect(0, 0, (int)(mSize.minX / sampleSize), (int)(mSize.minY / sampleSize));
		}

		boolean fixed = (mAspectX != 0 && mAspectY != 0);
		highlightView.setup(mImageView.getImageMatrix(), imageRect, cropRect, min, mCircleCrop, fixed);
		mImageView.postInvalidate();
	}
	
	private void onSaveClicked() {
        // Ignores repeated clicks and clicks before a crop box exists.
        if (mSaving || mCrop == null) return;
        mSaving = true;
        
        final Rect r = mCrop.getCropRect();
        r.set((int)(r.left*sampleSize), (int)(r.top*sampleSize), (int)(r.right*sampleSize), (int)(r.bottom*sampleSize));
        
        // Round the crop down to a whole multiple of the reduced aspect ratio
        int width = r.width(), height = r.height();
        if(mSize != null && mSize.isAspect()){
        	int p = (int) Common.divisor(mSize.aspectX, mSize.aspectY);
        	// Integer division truncates: with a step of 16, a width of 1000 becomes 62 * 16 =
        	// 992.
        	width = (int)(r.width() / (mSize.aspectX/p) * (mSize.aspectX/p));
        	height = (int)(r.height() / (mSize.aspectY/p) * (mSize.aspectY/p));
        }

		int ws = r.width() - width;
		int hs = r.height() - height;
		// Trims the excess evenly, with an odd pixel taken from the right or bottom: 7 spare
		// pixels give 3 on the left and 4 on the right.
		r.set(r.left + ws / 2, r.top + hs / 2, r.right - ws / 2 - (ws % 2),
				r.bottom - hs / 2 - (hs % 2));

        try {
        	final Runnable save = new Runnable() {
        		public void run() {
        			saveOutput(r);
        		}
        	};
        	Util.startBackgroundJob(this, null, getResources().getString(mInfo.out != null ? R.string.saving : R.string.saving_image), save, mHandler);
		} catch (OutOfMemoryError e) {
			LoveApplication.current().isOOM = true;
			e.printStackTrace();
			Common.showMessage(this, R.string.setwallpaper_outofmemory);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	private void saveOutput(Rect r) {
		try {
			if(mInfo.out != null){
				int tx = 0, ty = 0;
				// The aspect values are passed as the target size only when the crop is larger
				// than them in some dimension; otherwise both stay 0.
				if(mSize != null && mSize.isAspect() && (mSize.aspectX < r.width() || mSize.aspectY < r.height())){
					tx = mSize.aspectX; ty = mSize.aspectY;
				}
				if(BitmapDecoder.cropFileToFile(file, mInfo.out, r.left, r.top, r.right, r.bottom, tx, ty, false)) {
				    // Success finishes without a toast; a null out path, a false return or an
				    // exception falls through to the failure path.
				    setResult(CROP_SAVED, new Intent().putExtra("out", mInfo.out));
					finish();
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		exitCode = false;
		// Posted through mHandler, which was created with the activity, so the toast and finish
		// run on that thread.
		mHandler.post(exit);
	}

	@Override
	protected void onDestroy() {
		if(mBitmap!=null){
		    mBitmap.recycle();
		}
		super.onDestroy();
	}

	private void startFaceDetection() {
		mImageView.setImageBitmapResetBase(mBitmap, true);

		// The job first lets the posted UI step settle the image, then builds the default box.
		Util.startBackgroundJob(this, null, getResources().getString(R.string.running_face_detection), new Runnable() {
			public void run() {
				// Keeps the job waiting until the posted step has run, so the image matrix read
				// afterwards reflects any new bitmap and centering.
				final CountDownLatch latch = new CountDownLatch(1);
				final Bitmap b = mBitmap;
				mHandler.post(new Runnable() {
					public void run() {
						if (b != mBitmap && b != null) {
							mImageView.setImageBitmapResetBase(b, true);
							mBitmap.recycle();
							mBitmap = b;
						}
						if (mImageView.getScale() == 1F) {
							mImageView.center(true, true);
						}
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				mRunFaceDetection.run();
			}
		}, mHandler);
	}

	/**
	 * Builds the default crop box on the handler thread, then makes it the focused mCrop.
	 */
	Runnable mRunFaceDetection = new Runnable() {
		float mScale = 1F;
		Matrix mImageMatrix;

		private void makeDefault() {
			// The old box is removed first so only the new one remains in the view.
			if(highlightView != null){
				mImageView.remove(highlightView);
			}
			
			HighlightView hv = new HighlightView(mImageView);

			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			
			Rect imageRect = new Rect(0, 0, width, height);
			
			int cropWidth = Math.min(width, height);
			int cropHeight = cropWidth;

			if(mSize != null && mSize.isAspect()){
				double ratioImg = (double)width / height;
				double ratioCrop = (double)mSize.aspectX / mSize.aspectY;
				// Example: a 1000x500 bitmap with 16:9 gives 2.0 against 1.78, so height stays 500
				// and width becomes 888, centered at x 56.
				if(ratioCrop > ratioImg){
					cropWidth = width;
					cropHeight = cropWidth * mSize.aspectY / mSize.aspectX;
				}else{
					cropHeight = height;
					cropWidth = cropHeight * mSize.aspectX / mSize.aspectY;
				}
			}

			int x = (width - cropWidth) / 2;
			int y = (height - cropHeight) / 2;

			RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);

			Rect min = null;
			if(mSize != null && mSize.minX > 0 && mSize.minY > 0){
				min = new Rect(0, 0, (int)(mSize.minX / sampleSize), (int)(mSize.minY / sampleSize));
			}
			
			hv.setup(mImageMatrix, imageRect, cropRect, min, mCircleCrop, mSize != null && mSize.isAspect());
			highlightView = hv;
			mImageView.add(hv);
		}

		public void run() {
			mImageMatrix = mImageView.getImageMatrix();
			mScale = 1.0F / mScale;

			mHandler.post(new Runnable() {
				public void run() {
					makeDefault();

					mImageView.invalidate();
					// mCrop is only taken when exactly one highlight view is present.
					if (mImageView.mHighlightViews.size() == 1) {
						mCrop = mImageView.mHighlightViews.get(0);
						mCrop.setFocus(true);
					}
				}
			});
		}
	};

}
