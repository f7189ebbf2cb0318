/*
 * Activity that crops an image file chosen by path and either writes the crop to a requested
 * output file or sets it as wallpaper or lock screen. onCreate applies the EXIF orientation,
 * decodes a downsampled preview and picks the crop aspect from the wallpaper, screen or
 * lock-screen size. startFaceDetection then hands off to mRunFaceDetection, which places the crop
 * frame. The single/scroll toggle calls reset, and the save button runs onSaveClicked. That maps
 * the frame back to original-file pixels with sampleSize and runs saveOutput in the background,
 * which posts exit to the main thread to show the result and close.
 */
package com.nordebex.wallpaper.cropimage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.RadioHelper;
import com.nordebex.wallpaper.library.CacheEx;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.ImageEx;
import com.nordebex.wallpaper.library.ImageInfo;
import com.nordebex.wallpaper.library.ScreenHelper;
import com.nordebex.wallpaper.library.Settings;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.ndk.BitmapDecoder;
import com.nordebex.wallpaper.wallpaper.Wallpaper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

public class CropImage extends CropImageBase {
	/**
	 * Result code set when the crop was written to the "out" path.
	 */
	public final static int LOCAL_ADD = 12289;
	/**
	 * Created with the activity on the main thread, so posted runnables such as exit run on the UI
	 * thread even when posted from background jobs.
	 */
	private final Handler mHandler = new Handler();
	private boolean mCircleCrop = false;

	// 用来保存外部传递过来的参数
	private int mAspectX, mAspectY;
	private String mOut = null;
    private Bitmap mBitmap;
	private boolean mDoFaceDetection = false;
	private CropImageView mImageView;
	private float sampleSize = 1.0F;
	private String file = null;

	private Wallpaper wallpaper = null;
	private boolean isLockMode = false;
	/**
	 * Written by saveOutput just before it posts exit; true selects the success toast.
	 */
	public boolean exitcode=true;
	public Runnable exit = new Runnable(){
		@Override
		public void run() {
			 
			if(exitcode){
				Toast.makeText(CropImage.this,R.string.setwallpaper_succeeded,Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(CropImage.this,R.string.setwallpaper_failed,Toast.LENGTH_SHORT).show();
			}
			CropImage.this.finish();
		}
	};
	
	/**
	 * true while the scrolling wallpaper size is chosen; saveOutput passes it to
	 * Common.getWallpaperSize and uses it to decide whether the square crop hack applies.
	 */
	private boolean isScroll=true;//判断是单屏还是滚动
	/**
	 * Set only by makeDefault; reset resizes this frame when the mode toggle changes.
	 */
	private HighlightView highlightView=null;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "124");
		setContentView(R.layout.cropimage);
		
	    
		mImageView=(CropImageView) findViewById(R.id.image);
		if (Build.VERSION.SDK_INT >= 11 && !mImageView.isHardwareAccelerated()) {
			mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		boolean setlock=false;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// The presence of "lock" enables lock mode; its boolean value chooses whether the lock
			// button or the save button is shown.
			if(extras.containsKey("lock")){//是否支持设置锁屏
				isLockMode=true;
				setlock=extras.getBoolean("lock");
			}
			file = extras.getString("data");
			try {
				// Values above 1 mean the image needs an orientation transform; the rotated copy
				// goes to a cache file, and the rest of the activity reads that copy instead of
				// the given path.
				int hasTransform=BitmapDecoder.getExif(file);
				if(hasTransform>1){
					File transForm=CacheEx.requestFile(file);
					if(transForm!=null&&BitmapDecoder.transfromWithExif(file, transForm.getAbsolutePath(), hasTransform)){
						file=transForm.getAbsolutePath();
					}
				}
				final ImageInfo info = ImageEx.handle(file);
				if (info != null) {
					// Target preview width, made smaller on large screens; inSampleSize is the
					// integer ratio of the original width to it, e.g. 4000 / 1080 = 3.
					int w = Common.getMinPixels(this);
					if (ScreenHelper.isScreenLarge4(this)) {
						w = (int) (w / 1.5F);
					}
					BitmapFactory.Options op = null;
					if (info.width / w > 1) {
						op=new BitmapFactory.Options();
						op.inSampleSize = info.width / w;
					}
					mBitmap = BitmapFactory.decodeFile(file,op);
					// Measured from the decoded width rather than taken from inSampleSize, so crop
					// coordinates on the preview can be scaled back to the file; e.g. 4000 wide
					// decoded to 1000 gives 4.0.
					sampleSize = info.width * 1.0F / mBitmap.getWidth();
				}
				
			} catch (OutOfMemoryError e) {
            	LoveApplication.current().isOOM=true;
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}catch (Error e) {
				e.printStackTrace();
			}
			// An "out" extra switches to save-to-file mode: the button reads save, and the
			// single/scroll picker is hidden.
			if (extras.containsKey("out")) {
				mOut = extras.getString("out");
				TextView text=(TextView) findViewById(R.id.textSave);
				text.setText(R.string.save);
				findViewById(R.id.mode).setVisibility(View.GONE);//不显示单屏滚动
			}
		}

		// Reached with a null bitmap when the extras are missing, the image info is null or
		// decoding threw.
		if (mBitmap == null) {
			Common.showMessage(this, R.string.include_failed);
			finish();
		} else {
			 wallpaper = Wallpaper.Create(this);
			Size tagetSize = Common.getWallpaperSize(this);
			int mode = Settings.getWallpaperMode(this);
			if(mode==2||mode==3){findViewById(R.id.mode).setVisibility(View.GONE);}
			if(wallpaper.hasLock()&&mOut==null){findViewById(R.id.lock).setVisibility(View.VISIBLE);}
			// Lock mode crops to the full screen pixel size; otherwise the wallpaper size is used,
			// swapped to the display orientation for modes 2 and 3.
			if (isLockMode) {
				if(setlock){ findViewById(R.id.lock).setVisibility(View.VISIBLE);findViewById(R.id.save).setVisibility(View.GONE);}else{
					findViewById(R.id.lock).setVisibility(View.GONE);findViewById(R.id.save).setVisibility(View.VISIBLE);}
				findViewById(R.id.mode).setVisibility(View.GONE);//不显示单屏滚动
				//锁屏的尺寸
				Size dispSize = Common.getPixels(this, true);
				mAspectX=dispSize.x;mAspectY=dispSize.y;
			}else{
			mAspectX = tagetSize.x;
			mAspectY = tagetSize.y;

			switch (mode) {
			case 2:
			case 3:
				Size dispSize = Common.getPixels(this, Build.VERSION.SDK_INT <= 10);

				if (!dispSize.equalsOrientation(tagetSize)) {
					mAspectX = dispSize.y;
					mAspectY = dispSize.x;
				}

				break;
			default:
				break;
			}
			}
			LinearLayout save = (LinearLayout) findViewById(R.id.save);
			View.OnClickListener onclicklistener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both the lock button and the save button share this listener; the view id
					// decides whether the wallpaper goes to the lock screen.
					CropImage.this.onSaveClicked(v.getId() == R.id.lock);

				}
			};
			findViewById(R.id.lock).setOnClickListener(onclicklistener);
			save.setOnClickListener(onclicklistener);
			
			//添加单屏滚动控件
			final TextView danping=(TextView)this.findViewById(R.id.danping);
			final TextView gunping=(TextView)this.findViewById(R.id.gunping);
			RadioHelper rh=new RadioHelper(this,R.id.mode);
			rh.setOnCheckedChangeListener( new RadioHelper.OnCheckedChangedListener() {
		           @Override
		           public void onCheckedChanged(RadioHelper group, int checkedId) {
		        	   try 
		        	   {
		        		   if (checkedId == R.id.button1) {
		        			   danping.setTextColor(Color.WHITE);
		        			   gunping.setTextColor(Color.GRAY);         
		        		   }
		        		   else
		        		   if (checkedId == R.id.button2) {
		        			   gunping.setTextColor(Color.WHITE);  
		        			   danping.setTextColor(Color.GRAY);       
		        		   }
		        		   // Scroll mode restores the wallpaper size, and single-screen mode uses
		        		   // the screen size; both go through reset so the frame keeps its height.
		        		   isScroll=(checkedId==R.id.button2);
		        		   if(isScroll){
		        			   Size point=Common.getWallpaperSize(CropImage.this);
			        		   reset(point.x,point.y);
		        		   }else{
		        			   Common.showMessage(CropImage.this, R.string.singlescreennotice);
		        			   Size point=Common.getPixels(CropImage.this, true);
		        			   reset(point.x,point.y);
		        		   }
					    }catch (Exception ex){
					    	}
		          }});
			//面部检测
			startFaceDetection();
		}
	}

	/**
	 * Keeps the current frame height, recomputes its width for the new aspect and centres it on
	 * the old frame. E.g. a 600x400 frame with aspect 1080x1920 gives width 1080*400/1920 = 225,
	 * shifted right by (600-225)/2 = 187.
	 */
	private void reset(int w,int y){
		mAspectX=w;mAspectY=y;
		int width = mBitmap.getWidth();
		int height=mBitmap.getHeight();
		Rect imageRect = new Rect(0, 0, width, height);

		Rect rect=highlightView.getCropRect();
		int cropHeight=rect.height();
		int oldw=rect.width();
		int cropWidth = mAspectX * cropHeight / mAspectY;
		int sp=(oldw-cropWidth)/2;
		RectF cropRect = new RectF(rect.left+sp, rect.top, rect.left+sp+cropWidth, rect.top+cropHeight);
		// Only horizontal overflow is corrected, by sliding the frame back inside the bitmap; the
		// height is unchanged, so no vertical check is done.
		if(cropRect.left<0)cropRect.offset(-cropRect.left, 0);
		if(cropRect.right>width)cropRect.offset(width-cropRect.right, 0);
		highlightView.setup(mImageView.getImageMatrix(), imageRect, cropRect,
				null, mCircleCrop, mAspectX != 0 && mAspectY != 0);
		mImageView.postInvalidate();
	}
	
	private void onSaveClicked(final boolean islock) {

		// mSaving blocks double taps while a save job runs; mCrop is set only when exactly one
		// frame exists.
		if (mSaving)
			return;
		if (mCrop == null) {
			return;
		}

		mSaving = true;

		Rect r = mCrop.getCropRect();
		// The frame is in preview pixels; multiplying by sampleSize gives coordinates in the file
		// that BitmapDecoder crops.
		r.set((int) (r.left * sampleSize), (int) (r.top * sampleSize),
				(int) (r.right * sampleSize), (int) (r.bottom * sampleSize));
		double p = Common.divisor(mAspectX, mAspectY);
		int width = (int) (r.width() / (mAspectX / p) * (mAspectX / p));
		int height = (int) (r.height() / (mAspectY / p) * (mAspectY / p));

		// Whatever width or height was removed is taken half from each side, with the odd pixel
		// from the right or bottom, e.g. ws = 3 moves left by 1 and right by 2.
		int ws = r.width() - width;
		int hs = r.height() - height;
		r.set(r.left + ws / 2, r.top + hs / 2, r.right - ws / 2 - ws % 2,
				r.bottom - hs / 2 - hs % 2);

		try {
			Runnable save = new Runnable() {
				public void run() {
					saveOutput(islock, r);
				}
			};
			// The save runs off the UI thread behind a progress message; in save-to-file mode the
			// message is R.string.saving.
			Util.startBackgroundJob(this, null,
					getResources().getString(mOut != null ? R.string.saving : R.string.saving_image), save,
					mHandler);
		} catch (OutOfMemoryError e) {
			LoveApplication.current().isOOM=true;
			e.printStackTrace();
			Common.showMessage(this, R.string.setwallpaper_outofmemory);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveOutput(boolean islock, Rect r) {
		try {
			// tx and ty stay 0 unless the crop is larger than the target in either dimension, in
			// which case the output is scaled down to mAspectX by mAspectY.
			if (mOut != null) {
				int tx = 0;
				int ty = 0;
				if (mAspectX < r.width() || mAspectY < r.height()) {
					tx = mAspectX;
					ty = mAspectY;
				}
				if (BitmapDecoder.cropFileToFile(file, mOut, r.left, r.top,
						r.right, r.bottom, tx, ty, false)) {
					setResult(LOCAL_ADD);
					finish();
					return;
				}
			} else {
				File cache = CacheEx.getCacheDir("img");
				if (cache != null) {
					// The file name is the current time in milliseconds under the image cache
					// directory.
					String path = cache + File.separator +
					   System.currentTimeMillis();
					int mode = Settings.getWallpaperMode(this);
					Size size = Common.getWallpaperSize(this,isScroll);//得到当前要设置的尺寸
					Size dispSize = Common.getPixels(this,
							Build.VERSION.SDK_INT <= 10);
					
					if (isLockMode) {
						size.reset(Common.getPixels(this));
					}
					// The square hack applies in single-screen mode from the setting, and for
					// modes 2 and 3 it is enabled from the same setting even when scrolling.
					boolean crop=isScroll?false:Settings.getWallpaperModeHack(this);
					
					switch (mode) {
					case 2:
					case 3:
						// For modes 2 and 3 the display size is swapped when its orientation
						// differs from the target; isSwap later triggers rotating the written
						// file.
						if (!dispSize.equalsOrientation(size)) {
							dispSize.swap();
						}
						if(!crop)crop = Settings.getWallpaperModeHack(this);
						break;
					default:
						break;

					}
					Size tagetsize = new Size(size.x, size.y);

					if (crop) {
						// The square hack makes the target a square of the larger side, e.g.
						// 1080x1920 becomes 1920x1920.
						int m = Math.max(size.x, size.y);
						tagetsize.reset(m, m);
					}
					if (BitmapDecoder.cropFileToFile(file, path, r.left,
							r.top, r.right, r.bottom, tagetsize.x, tagetsize.y,
							crop)) {
						if (dispSize.isSwap) {
							Bitmap bmp = BitmapFactory.decodeFile(path);
							Matrix matrix = new Matrix();
							// Mode 3 rotates clockwise and the other modes counterclockwise; the
							// rotated JPEG overwrites the same path at quality 92, and size is
							// swapped to match.
							if (mode == 3) {
								matrix.setRotate(90);
							} else {
								matrix.setRotate(-90);
							}
							Bitmap taget = Bitmap.createBitmap(bmp, 0, 0,
									bmp.getWidth(), bmp.getHeight(), matrix,
									true);
							bmp.recycle();
							FileOutputStream fos = new FileOutputStream(path);
							taget.compress(Bitmap.CompressFormat.JPEG, 92, fos);
							fos.close();
							taget.recycle();
							size.swap();
						}

					   wallpaper.setWallpaperByFile(new File(path), size,islock,true);

					   // Success returns here; every other path, including a failed crop, a null
					   // cache directory or an exception, falls through to report failure.
					   exitcode=true;
					   mHandler.post(exit);
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}

		exitcode = false;
		mHandler.post(exit);
	}

    @Override protected void onDestroy() {

        // The preview bitmap is owned by this activity and released with it.
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        super.onDestroy();
    }

    private void startFaceDetection() {
        mImageView.setImageBitmapResetBase(mBitmap, true);

        Util.startBackgroundJob(this, null, getResources().getString(
                    R.string.running_face_detection),
                new Runnable() {
                    public void run() {
                        // The background job blocks on the latch until the UI-thread step has set
                        // the bitmap and centred the view, so the face pass reads a settled image
                        // matrix.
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
                        // Runs on the background thread; it posts its frame creation back to
                        // mHandler itself.
                        mRunFaceDetection.run();
                    }
                }, mHandler);
    }
	
	/**
	 * Places the crop frames: it builds a small copy of the bitmap, optionally runs FaceDetector
	 * on it, then on the UI thread adds one frame per face or a single default frame.
	 */
	Runnable mRunFaceDetection = new Runnable() {
        Matrix mImageMatrix;
        // FaceDetector fills at most three faces.
        FaceDetector.Face[] mFaces = new FaceDetector.Face[3];
        int mNumFaces;
        // For each face, we create a HightlightView for it.
        private void handleFace(FaceDetector.Face f) {
            PointF midPoint = new PointF();

            // The frame half-size is twice the eye distance, scaled back to preview pixels; a face
            // at (50, 40) with eye distance 10 and scale 4 gives a square of half-size 80 around
            // (200, 160).
            int r = ((int) (f.eyesDistance() * mScale)) * 2;
            f.getMidPoint(midPoint);
            midPoint.x *= mScale;
            midPoint.y *= mScale;

            int midX = (int) midPoint.x;
            int midY = (int) midPoint.y;
            
            HighlightView hv = new HighlightView(mImageView);

            final int width = mBitmap.getWidth();
            final int height = mBitmap.getHeight();

            Rect imageRect = new Rect(0, 0, width, height);

            RectF faceRect = new RectF(midX, midY, midX, midY);
            faceRect.inset(-r, -r);
            // Each overflow is removed by shrinking the square equally on all sides, so it stays
            // centred on the face while it is pulled inside the image.
            if(faceRect.left<0)faceRect.inset(-faceRect.left, -faceRect.left);
            if(faceRect.top<0)faceRect.inset(-faceRect.top, -faceRect.top);
            if(faceRect.right>imageRect.right)faceRect.inset(faceRect.right-imageRect.right, faceRect.right-imageRect.right);
            if(faceRect.bottom>imageRect.bottom)faceRect.inset(faceRect.bottom-imageRect.bottom, faceRect.bottom-imageRect.bottom);
          
            hv.setup(mImageMatrix, imageRect, faceRect, null, mCircleCrop, (mAspectX != 0 && mAspectY != 0));

            mImageView.add(hv);
        }

        // Create a default HightlightView if we found no face in the picture.
        private void makeDefault() {
            HighlightView hv = new HighlightView(mImageView);

            final int width = mBitmap.getWidth();
            final int height = mBitmap.getHeight();

            Rect imageRect = new Rect(0, 0, width, height);

            // the default crop fits the image with the wanted aspect ratio
            int cropWidth = Math.min(width, height);
            int cropHeight = cropWidth;

            if (mAspectX != 0 && mAspectY != 0) {
                double p=(double)mAspectX / mAspectY;
                double p2=(double)width / height;
                // Fits the largest frame of the wanted aspect. E.g. a 1000x800 bitmap with aspect
                // 1080x1920: 0.5625 is not above 1.25, so the height is 800, width 800*1080/1920 =
                // 450, and x = 275.
                if (p > p2) {
                    cropWidth = width;
                    cropHeight = cropWidth * mAspectY / mAspectX;
                } else {
                    cropHeight = height;
                    cropWidth = cropHeight * mAspectX / mAspectY;
                }
            }

            int x = (width - cropWidth) / 2;
            int y = (height - cropHeight) / 2;

            RectF cropRect = new RectF(x, y,  x+ cropWidth, y+cropHeight);
            hv.setup(mImageMatrix, imageRect, cropRect, null, mCircleCrop,
                    mAspectX != 0 && mAspectY != 0);
            highlightView=hv;
            mImageView.add(hv);
        }

        private Bitmap prepareBitmap() {
            if (mBitmap == null) {
                return null;
            }

            // 256 pixels wide is enough.
            if (mBitmap.getWidth() > 256) {
                // The copy is scaled to 256 pixels wide; narrower bitmaps keep scale 1, e.g. 1024
                // wide gives 0.25.
                mScale = 256.0F / mBitmap.getWidth();
            }
            Matrix matrix = new Matrix();
            matrix.setScale(mScale, mScale);
            return Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(),
                                       mBitmap.getHeight(), matrix, true);
        }

        float mScale = 1;

        public void run() {
            mImageMatrix = mImageView.getImageMatrix();
            Bitmap faceBitmap = prepareBitmap();

            // Inverted to map detector coordinates back to preview pixels, e.g. 0.25 becomes 4.
            mScale = 1.0F / mScale;
            // When mDoFaceDetection is false, mNumFaces keeps its default 0, and makeDefault runs.
            if ( faceBitmap != null && mDoFaceDetection) {
                FaceDetector detector = new FaceDetector(faceBitmap.getWidth(),
                    faceBitmap.getHeight(), mFaces.length);
                mNumFaces = detector.findFaces(faceBitmap, mFaces);
            }

            if (faceBitmap != null && faceBitmap != mBitmap) {
                faceBitmap.recycle();
            }

            mHandler.post(new Runnable() {
                public void run() {
                    // With several faces the user must pick one; mCrop is set and focused only
                    // when exactly one frame was added.
                    mWaitingToPick = mNumFaces > 1;
                    if (mNumFaces > 0) {
                        for (int i = 0; i < mNumFaces; i++) {
                            handleFace(mFaces[i]);
                        }
                    } else {
                        makeDefault();
                    }
                    mImageView.invalidate();
                    if (mImageView.mHighlightViews.size() == 1) {
                        mCrop = mImageView.mHighlightViews.get(0);
                        mCrop.setFocus(true);
                    }
                }
            });
        }
    };
}
