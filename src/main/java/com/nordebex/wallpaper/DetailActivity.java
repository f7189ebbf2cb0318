/*
 * Shows one wallpaper, either a remote image named by the launching intent's "url" extra or a
 * local file named by its "file" extra, and wires buttons to set it, crop it, download or delete
 * it, and show its details. onCreate reads the extras, sizes the image view to the wallpaper's
 * aspect ratio and, when a detail URL is given, starts requestDetailInfo, whose background task
 * fills the shared api field, the tag list and the info dialog's text. Most button handlers branch
 * on whether api has loaded or a local file is shown, and hand the work to WallpaperHelper with
 * this activity as listener. OnReadey and OnFinash move this activity's bitmap helper out of and
 * back into the application around that work. A two-finger spread on the image calls goFullScreen,
 * and flag blocks repeats until onResume or OnFinash clears it.
 */
package com.nordebex.wallpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.nordebex.wallpaper.controls.BitmapActivity;
import com.nordebex.wallpaper.controls.LoveApplication;
import com.nordebex.wallpaper.cropimage.CropImage;
import com.nordebex.wallpaper.library.BitmapHelper;
import com.nordebex.wallpaper.library.CacheHelper;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.HttpHelper;
import com.nordebex.wallpaper.library.MessageDialog;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.library.WallpaperHelper;
import com.nordebex.wallpaper.model.ApiDetail;
import com.nordebex.wallpaper.model.ApiRoot;
import com.nordebex.wallpaper.model.ApiTag;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 图片详细界面
 */

public class DetailActivity extends BitmapActivity implements WallpaperHelper.OnSetWallpaperListener {
	
	/**
	 * Info popup holding infoView; it is created near the end of onCreate, so it is still null
	 * when the activity finishes early.
	 */
	private MessageDialog dialog;
	private View btnInfo;
	
	/**
	 * Taken from the "url", "thumb" and "detail" extras; a non-null baseUrl selects the
	 * remote-image branches throughout the class.
	 */
	private String baseUrl = null;
	private String detailUrl = null;
	private String thumbUrl = null;
	/**
	 * Set from the "file" extra; a non-null file with a null baseUrl selects the local-file
	 * branches.
	 */
	private File file = null;
	/**
	 * Written by the background task in requestDetailInfo and read by the click handlers; it stays
	 * null until a request parses successfully.
	 */
	private ApiDetail api = null;
	private ProgressBar progressBar;
	/**
	 * When true, a local file's info is built from the file itself even if the application holds
	 * API data.
	 */
	private boolean isInclude = false;
	/**
	 * True from a second pointer landing more than 10 pixels from the first until any pointer
	 * lifts; only then do moves count as zooming.
	 */
	private boolean isZoom = false;
	/**
	 * Blocks goFullScreen from firing again; set when it starts an action, cleared in onResume and
	 * OnFinash.
	 */
	private boolean flag = false;
	/**
	 * Records an info tap made while a request was still running, so onPostExecute opens the
	 * dialog when data arrives.
	 */
	private boolean isshow = false;
	private boolean requesting = false;
	/**
	 * Finger distances in pixels: the distance at the last baseline and the distance at the latest
	 * move.
	 */
	private float beforeLenght;
	private float afterLenght;
	private View infoView = null;
	

	/**
	 * Euclidean distance between pointers 0 and 1, so the event must carry at least two pointers;
	 * fingers at (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event) {
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return FloatMath.sqrt(x * x + y * y);
	}
	
	@Override
	protected void onResume() {
		// Clearing the guard here lets a pinch work again after returning from the full-screen
		// screen.
		flag = false;
		super.onResume();
	}
	
	private WallpaperHelper wallpaper;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		
		LoveApplication.from(this).addActivity(this);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			baseUrl = bundle.getString("url");
			thumbUrl = bundle.getString("thumb");
			detailUrl = bundle.getString("detail");
			if (bundle.containsKey("file"))
				file = new File(bundle.getString("file"));
			if (bundle.containsKey("inc"))
				isInclude = bundle.getBoolean("inc");
		}
		
		// With neither a URL nor a file there is nothing to show, so the activity closes and the
		// else branch skips all setup.
		if ((baseUrl == null) && (file == null))
			finish();
		else {
			
			wallpaper = new WallpaperHelper(this);
			progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			ImageView imageView = (ImageView) findViewById(R.id.imageView1);
			// The listener returns false, so the view's own clickable handling must consume
			// ACTION_DOWN; otherwise later pointer and move events would not reach the listener.
			imageView.setClickable(true);
			imageView.setOnTouchListener(
				new View.OnTouchListener(){
      			@Override
				public boolean onTouch(View v,MotionEvent event){
      				
      				// Masking removes the pointer-index bits, so ACTION_POINTER_DOWN and
      				// ACTION_POINTER_UP match regardless of which finger moved.
      				switch (event.getAction() & MotionEvent.ACTION_MASK) {
    				case MotionEvent.ACTION_DOWN: 
    					//判断是否是双指放下
    					if(event.getPointerCount() == 2){
    						beforeLenght = spacing(event);
    					}
    					
    					break; 

    				case MotionEvent.ACTION_POINTER_DOWN:
    					
    					if(spacing(event) > 10f){
							isZoom = true;
							beforeLenght = spacing(event);
    					}
    					
    					break; 

    				case MotionEvent.ACTION_UP:
    				case MotionEvent.ACTION_POINTER_UP: 
    					
    					isZoom = false;
    					
    					break; 

    				case MotionEvent.ACTION_MOVE:
    					
    					//判断是不是从点击时开始缩放
    					if(isZoom){
//    						判断缩放距离是否足够明显（不明显就不是缩放）
    						if(spacing(event) > 10f){
//    							缩放开始
    							afterLenght = spacing(event);
        						// Example: baseline 200 and new distance 210 give a gap of 10,
        						// which is over 5 and positive, so full screen opens. A pinch-in
        						// only moves the baseline. Gaps of 5 or less leave the baseline
        						// unchanged, so a slow spread still adds up until it passes 5.
        						float gapLenght = afterLenght - beforeLenght;
        						
        						if (gapLenght != 0 && Math.abs(gapLenght) > 5f) {
        							if (gapLenght > 0) {
        								goFullScreen();
        							}
        							beforeLenght = afterLenght;
        				
        						}
    	
    						}
    						
    					}
    					break; 
    				}
				
      				
      				return false;
      			}
					
				});
			
			// Landscape when the display is wider than tall: height is display height minus 100
			// minus a fifth of it, and width keeps the wallpaper ratio. A 1280x720 display with a
			// 1440x1280 wallpaper gives h = 620 - 144 = 476 and w = 476*1440/1280 = 535 after
			// integer division.
			Size size = Common.getWallpaperSize(DetailActivity.this);
			Size dispsize=Common.getPixels(DetailActivity.this);
		    if (dispsize.x > dispsize.y) {
		    	int h = (dispsize.y-100) - (dispsize.y/5); // 高
		    	int w = h * size.x / size.y; // 宽
		    	FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(w,h);
		    	localLayoutParams.setMargins(10, 10, 10, 10);
		    	localLayoutParams.gravity = Gravity.CENTER;
		    	imageView.setLayoutParams(localLayoutParams);
			}
		    else {
		    	// Portrait uses full display width and derives height from the wallpaper ratio;
		    	// 720 wide with a 1440x1280 wallpaper gives 640.
		    	int w = dispsize.x;
		    	int h = w * size.y / size.x; // 高
		    	FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(w,h);
		    	localLayoutParams.setMargins(10, 10, 10, 10);
		    	localLayoutParams.gravity = Gravity.CENTER;
		    	imageView.setLayoutParams(localLayoutParams);
		    }
		    
		    

			
			
			// The full image is handed to put with the view. A thumbnail already on disk is shown
			// at once, and the progress bar stays until onComplate reports the full image.
			if (baseUrl != null) {
				put(imageView, baseUrl);
				// This local variable shadows the file field, which remains null in the remote
				// branch.
				File file = CacheHelper.requestFile(this, thumbUrl);
				if ((file != null) && (file.exists())){
					imageView.setImageBitmap(getBitmapHelper().requestBitmap(file));
				}
				progressBar.setVisibility(View.VISIBLE);
			}
			
			if (file != null)
				put(imageView, file);
			
			
			View btnSet = findViewById(R.id.btnSet);
			btnSet.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// With details loaded, the original image goes to saveAndSetup with code
						// 3; for a local file, the crop screen opens with its absolute path
						// instead.
						if (api != null) {
							wallpaper.saveAndSetup(api.image.original, api.key, 3, api.dlview, DetailActivity.this);
						} else if (file != null) {
			    			Intent intent = new Intent(DetailActivity.this,CropImage.class);
			    	    	intent.putExtra("data", file.getAbsolutePath());
			    	    	startActivity(intent);
						}			
					} catch (Exception e) {e.printStackTrace();}
				}
			});
			
			
			btnInfo = findViewById(R.id.btnInfo);
			if (baseUrl != null) {
				btnInfo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (api != null)
								dialog.show();
							else {
								// While a request is running, this only shows the waiting dialog
								// and sets isshow instead of starting a second request.
								if (requesting) {
									isshow = true;
									waitingDialog.show();
								} else if (detailUrl != null) {
									waitingDialog.show();
									requestDetailInfo(detailUrl, true);
								}
							}	
						} catch (Exception e) {e.printStackTrace();}
				    }
				});
			} else if (file != null) {
				final ApiRoot apiroot = ((LoveApplication)getApplication()).getApi();
				if ((apiroot != null) && (!isInclude)) {
					btnInfo.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if (api != null)
									dialog.show();
								else {
									waitingDialog.show();
									
									// The extension is stripped and the remaining name fills the
									// showinfo format, so "abc123.jpg" becomes "abc123"; a name
									// without a dot is used whole.
									String filename = file.getName();
									int dot = filename.lastIndexOf(".");
									String url = String.format(apiroot.moreinfo.api.showinfo, dot >= 0 ? filename.substring(0, dot) : filename);
									requestDetailInfo(url, true);
								}
							} catch (Exception e) {e.printStackTrace();}
					    }
					});
				} else {
					btnInfo.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Size is shown in KB, or in MB from 1024 KB up: 2,621,440 bytes is
							// 2560 KB, shown as 2.50MB. Both image dimensions are divided by
							// Common.divisor of the pair to print the ratio.
							double sz = file.length() / 1024D;
							final int size = (int) sz; // 大小
							
							TextView d = (TextView) infoView.findViewById(R.id.textView1);
							
							TextView des = (TextView) infoView.findViewById(R.id.biaoqiantext);
							// The tag label is hidden because a local file has no tags to list.
							des.setVisibility(View.GONE);

							String msg = ""; // 内容
							
							Point p = BitmapHelper.checkBitmapSize(file);
							int divisor = Common.divisor(p.x,p.y);
							
							if(size >=1024) {
								double sz2 = sz / 1024;
								msg = String.format("大小: %.2fMB" + "\n比例: %d: %d",
										sz2, p.x / divisor, p.y / divisor);
								d.setText(msg);
							} else {
								msg = String.format("大小: %.2fKB" + "\n比例: %d: %d",
										sz, p.x / divisor, p.y / divisor);
								d.setText(msg);
							}
							
							dialog.show();
						}
					});
				}
			}

			
			View btnDown = findViewById(R.id.btnDown);
			TextView download = (TextView) findViewById(R.id.download);
			
			ImageView downloadim = (ImageView)findViewById(R.id.downloadim);
			
			// Remote images get a download button. Local files get a delete button whose
			// confirmation removes the file and closes the screen.
			if (baseUrl != null) {
				download.setText(R.string.download);	
				downloadim.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_down));
				
				btnDown.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (api != null)
								wallpaper.saveAndSetup(api.image.original, api.key, 1, api.dlview, DetailActivity.this);
						} catch (Exception e) {e.printStackTrace();}
					}
				});
			} else {
				download.setText(R.string.delete);
				downloadim.setBackgroundDrawable(getResources().getDrawable(R.drawable.delete));
				btnDown.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
						
						builder.setTitle(R.string.suree);
						builder.setMessage(R.string.suremessage);
						builder.setNegativeButton(R.string.crop_discard_text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
						builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The result of delete is not checked; the activity finishes
								// either way.
								file.delete();
								finish();
							}
						});
						
						builder.create().show();
					}
				});
				
			}
			
			View btnSetup = findViewById(R.id.btnSetup);
			btnSetup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// With details loaded, saveAndSetup runs with code 2; a local file is set
						// directly through setWallpaperAsync.
						if (api != null)
							wallpaper.saveAndSetup(api.image.original, api.key, 2, api.dlview, DetailActivity.this);
						else if (file != null){
							wallpaper.setWallpaperAsync(file, DetailActivity.this);
						}
						
					} catch (Exception e) {e.printStackTrace();}
				}
			});
			
			// Inflated once and reused by every info path; requestDetailInfo and the local-info
			// handler both write into its textView1.
			infoView = LayoutInflater.from(this).inflate(R.layout.detail_info, null);
			infoView.setBackgroundColor(getResources().getColor(android.R.color.white));
			
			dialog = new MessageDialog(this);
			dialog.setContentView(infoView);
			dialog.setLayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			
			tagsData = new ArrayList<HashMap<String, String>>();
			
			// The adapter constructor assigns tagsData to this same list, so the adapter and
			// onPostExecute share one list.
			tagsAdapter = new TagsAdapter(this, tagsData, R.layout.detail_info_item, new String[]{"name"}, new int[]{R.id.textView1});
				
			// Four tag columns when the display is wider than tall, otherwise two.
			int num = 2;
			GridView gridview = (GridView)infoView.findViewById(R.id.gridView1);
			if (dispsize.x > dispsize.y) {
				num = 4;
			}
			gridview.setNumColumns(num);
			gridview.setAdapter(tagsAdapter);
	    	// A transparent selector removes the grid's default highlight on press.
	    	gridview.setSelector(new ColorDrawable(0));
			
			gridview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
	    			Intent intent = new Intent(DetailActivity.this, TagsActivity.class);
					intent.putExtra("url", map.get("url"));
					startActivity(intent);
				}
			});
			
			// Prefetches details without opening the dialog, so info and download are ready by the
			// time the user taps.
			if (detailUrl != null)
				requestDetailInfo(detailUrl, false);
		}
		
	}
	
	private List<HashMap<String, String>> tagsData;
	private TagsAdapter tagsAdapter = null;
	
	@Override
	public void onComplate(Object key, Bitmap bitmap) {
		
		// Hides the progress bar only when the loaded key is baseUrl and the helper reports state
		// 8193 for it.
		if ((key == baseUrl) && (getBitmapHelper().getBitmapState(key) == 8193))
			progressBar.setVisibility(View.GONE);
		
		super.onComplate(key, bitmap);
	}
	
	/**
	 * Sets requesting, then downloads and parses the JSON into api on a background thread. On the
	 * UI thread it clears requesting, closes the waiting dialog, appends tags, builds the info
	 * text and shows the info button. Exceptions are swallowed, so a failed request leaves api as
	 * it was. Each successful call appends tags again rather than replacing them.
	 */
	public void requestDetailInfo(final String url, final boolean show) {
		requesting = true;
		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				try {
					api = JSON.parseObject(HttpHelper.requestHtml(DetailActivity.this, params[0], true),ApiDetail.class);
				} catch (Exception e) {e.printStackTrace();}
        		return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				requesting = false;
				try {
					waitingDialog.cancel();
					if (api != null) {
						
						
						int arrlength = api.tags.size();
						
						for (int l = 0; l < arrlength; l++) {
							HashMap<String, String> map = new HashMap<String, String>();
							ApiTag.Tag element = api.tags.get(l);
							map.put("name", element.name);
							map.put("url", element.url);
							tagsData.add(map);
						}
						
						tagsAdapter.notifyDataSetChanged();
						
						
						TextView d = (TextView) infoView.findViewById(R.id.textView1);

						String msg = ""; // 内容
						// Entries are joined as "key: value" lines with no trailing newline, such
						// as "k1: v1\nk2: v2".
						for (int i = 0; i < api.data.size(); i++) {
							msg += String.format("%s: %s",api.data .get(i).key,api.data .get(i).value);
							if(i < api.data .size() - 1) {
								msg += "\n";
							}
						}
						d.setText(msg);
						
						btnInfo.setVisibility(View.VISIBLE);
						// The dialog opens if this call asked for it or if the user tapped info
						// while the prefetch was running.
						if (show || isshow)
							dialog.show();
					}
				} catch (Exception e) {}
				super.onPostExecute(result);
			}
		};
		task.execute(new String[]{url});
	}

	/**
	 * Renders each tag name into textView1. Tapping a tag closes the info dialog and opens
	 * TagsActivity with that tag's url.
	 */
	protected class TagsAdapter extends SimpleAdapter {

		protected LayoutInflater mInflater;
	    protected int resourceId;
	    protected Context mContext;
	    
		public TagsAdapter(Context context,
				List<HashMap<String, String>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			this.mContext = context;
			
			tagsData = data;
			
			this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.resourceId = resource;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			
	        TextView textview;
			
			if(convertView == null)
			{
				convertView = this.mInflater.inflate(this.resourceId, parent, false);
				textview = (TextView) convertView.findViewById(R.id.textView1);
				textview.setText((String)tagsData.get(position).get("name"));
			} else {
				textview = (TextView) convertView.findViewById(R.id.textView1);
				textview.setText((String)tagsData.get(position).get("name"));
			}
			// The listener is re-attached on every bind so a recycled row uses its current
			// position.
			textview.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					Intent intent = new Intent(DetailActivity.this,
							TagsActivity.class);
					intent.putExtra("url", (String)tagsData.get(position).get("url"));
					startActivity(intent);
				}

			});
			
			return convertView;
	        
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int num = 2;
		GridView gridview = (GridView)infoView.findViewById(R.id.gridView1);
		// Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE, the same test the grid
		// column count uses.
		if (newConfig.orientation == 2) {
			num = 4;
		}
		gridview.setNumColumns(num);
		
		Size size = Common.getWallpaperSize(this);
		
		ImageView imageView = (ImageView) findViewById(R.id.imageView1);
		
		Size dispsize=Common.getPixels(DetailActivity.this);
		
		if(newConfig.orientation == 2) { // 横屏模式
			
		    	// Landscape height here is display height minus 250, unlike onCreate's formula; a
		    	// 720-pixel-high display gives 470.
		    	int h = (dispsize.y-250); // 高
		    	int w = h * size.x / size.y; // 宽
		    	FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(w,h);
		    	localLayoutParams.setMargins(10, 10, 10, 10);
		    	localLayoutParams.gravity = Gravity.CENTER;
		    	imageView.setLayoutParams(localLayoutParams);
				
		}else { // 竖屏模式
		    	int w = dispsize.x;
		    	int h = w * size.y / size.x; // 高
		    	FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(w,h);
		    	localLayoutParams.setMargins(10, 10, 10, 10);
		    	localLayoutParams.gravity = Gravity.CENTER;
		    	imageView.setLayoutParams(localLayoutParams);
		}
	}
	
	@Override
	protected void onDestroy() {
		
		// dialog is not created when the activity finishes early for missing extras
		if (dialog != null)
			dialog.cancel();
		
		// Pairs with the addActivity call in onCreate.
		LoveApplication.from(this).removeActivity(this);
		
		super.onDestroy();
	}

	@Override
	public void OnReadey() {
		// Before wallpaper work, this activity's bitmap helper is taken off the application and
		// cached bitmaps are cleared; OnFinash adds the helper back.
		BitmapHelper helper = getBitmapHelper();
        LoveApplication.from(this).removeBitmapHelper(helper);
        LoveApplication.from(this).clearBitmap();
	}

	@Override
	public void OnFinash(int state) {
		
		// Clearing flag here lets a pinch open full screen again once a setup started from
		// goFullScreen has finished.
		flag = false;
		
		int messageId = 0;
		
		switch (state) {
		case 4097:
			messageId = R.string.setwallpaper_succeeded;
			break;
		case 4098:
			messageId = R.string.setwallpaper_failed;
			break;
		case 4099:
			messageId = R.string.setwallpaper_outofmemory;
			break;
		}
		// States other than 4097 to 4099 leave messageId at 0, so no toast appears.
		if (messageId > 0)
			Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();	
		
		LoveApplication.from(this).restoreBitmap(waitingDialog);
		LoveApplication.from(this).addBitmapHelper(getBitmapHelper());
	}
	
	private void goFullScreen() {
		// A local file opens FullScreenActivity with its path; otherwise loaded details go to
		// saveAndSetup with code 4. flag is set only when one of these starts, so a pinch before
		// details load can be retried.
		if (!flag) {
			if (file != null) {
				flag = true;
				Intent intent = new Intent(DetailActivity.this, FullScreenActivity.class);
				intent.putExtra("file", file.getPath());
				startActivity(intent);
			}
			else if (api != null){
				flag = true;
				
				try {
					wallpaper.saveAndSetup(api.image.original, api.key, 4, api.dlview, DetailActivity.this);
				} catch (Exception e) {e.printStackTrace();}	
			}
		}
	}
		

}
