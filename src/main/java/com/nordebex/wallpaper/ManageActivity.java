/*
 * Shows saved wallpaper images from two storage directories in a grid, and lets the user import a
 * picked image, open, crop or set one as wallpaper, and delete one or several. start rebuilds the
 * shared data list by scanning both directories, dropping unreadable files and sorting by
 * modification time; the grid's ImageAdapter renders that same list and holds the multi-select set
 * that delete consumes. The isDelete flag, the adapter's start and over calls and the header texts
 * switch together between browse mode and selection mode, and the back key, the confirm label and
 * the delete button each restore them. Imports pass through onActivityResult into write, which
 * copies the picked content into the getSavePath(1) directory under an MD5-based name, and
 * wallpaper setting reports back through OnReadey and OnFinash.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordebex.wallpaper.controls.BitmapActivity;
import com.nordebex.wallpaper.controls.LoveApplication;
import com.nordebex.wallpaper.controls.MainActivity;
import com.nordebex.wallpaper.cropimage.CropImage;
import com.nordebex.wallpaper.library.BitmapHelper;
import com.nordebex.wallpaper.library.CacheHelper;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.ImageBaseAdapter;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.library.WallpaperHelper;
import com.nordebex.wallpaper.model.ApiRoot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ManageActivity extends BitmapActivity implements MainActivity,
		WallpaperHelper.OnSetWallpaperListener {
	private WallpaperHelper wallpaper;
	private ImageAdapter adapter = null;
	private List<File> data = null;
	/**
	 * Request code that onActivityResult matches to recognise the result of the image chooser
	 * started by btnSelect.
	 */
	private final int REQUEST_IMAGE = 0x1001;
	/**
	 * False while the grid is flinging; getView reads it to choose between getBitmap and
	 * getBitmapWithExists, and it becomes true again once scrolling settles.
	 */
	private boolean requestImage = true;
	private TextView counttx;
	/**
	 * Passed to LuckActivity as the url extra; it is only assigned when start receives a non-null
	 * ApiRoot, so it stays null until then.
	 */
	private String s;
	/**
	 * True while the grid is in multi-select delete mode; btnDelete flips it, and the counttx
	 * handler and the back key reset it to false.
	 */
	private boolean isDelete = false;
	private View btnSelect;
	private View btnDelete;
	/**
	 * Cleared when launched with ACTION_SET_WALLPAPER; while true, onKeyDown returns false for
	 * back outside delete mode instead of passing the key to the superclass.
	 */
	private boolean isInActivityGroup = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.manage);
		wallpaper = new WallpaperHelper(this);
		// Column count follows the screen's current shape: wider than tall gives 4 columns, so
		// 1920x1080 gives 4 and 1080x1920 gives 2; orientation applies the same rule later.
		Size screen = Common.getPixels(this, false);
		int cols = (screen.x > screen.y) ? 4 : 2;
		// The empty-state view is overlaid on the frame and stays hidden until start or a deletion
		// finds the list empty.
		minflater2 = LayoutInflater.from(this).inflate(R.layout.empty, null);
		FrameLayout frm = (FrameLayout) this.findViewById(R.id.frm);
		frm.addView(minflater2);
		minflater2.setVisibility(View.GONE);
		TextView btn1 = (TextView)minflater2.findViewById(R.id.button1);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ManageActivity.this, LuckActivity.class);
				intent.putExtra("url",s);
				startActivity(intent);
			}
		});
		// Switches the parent to tab 1, which requires this activity to be hosted inside a
		// LoveWallpaperActivity for the cast to succeed.
		TextView btn2 = (TextView)minflater2.findViewById(R.id.button2);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LoveWallpaperActivity)getParent()).changeTab(1);
			}
		});
		counttx = (TextView) this.findViewById(R.id.counttx);
		counttx.setVisibility(View.GONE);
		GridView gridview = (GridView) this.findViewById(R.id.gridview);
		gridview.setNumColumns(cols);
		// data is the one list shared with the adapter; start, delete and the single-item delete
		// all change it in place, so each calls notifyDataSetChanged afterwards.
		data = new ArrayList<File>();
		adapter = new ImageAdapter(this, data, R.layout.list_item_manage);
		adapter.setCols(cols);
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridview.setAdapter(adapter);
		gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any state other than fling re-enables full loading and refreshes the visible
				// cells, so items drawn during a fling get their images.
				requestImage = (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING);
				if (requestImage)
					adapter.notifyDataSetChanged();
			}
		});
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				final File file = (File) parent.getItemAtPosition(position);
				Intent intent = new Intent(ManageActivity.this,
						DetailActivity.class);
				intent.putExtra("file", file.getPath());
				// Files in the getSavePath(1) directory get an extra inc flag; the parent path is
				// compared case-insensitively against that directory's absolute path.
				File inc = wallpaper.getSavePath(1);
				if (inc != null
						&& file.getParent().equalsIgnoreCase(
								inc.getAbsolutePath())) {
					intent.putExtra("inc", true);
				}
				startActivity(intent);
			}
		});
		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final File file = (File) parent.getItemAtPosition(position);
				// The order of these items fixes the positions checked below: 0 sets the wallpaper
				// directly, 1 opens the cropper, 2 shows the image full screen, 3 asks before
				// deleting.
				final String[] items = new String[] {
						getResources().getString(R.string.speedsetwallpaper),
						getResources().getString(R.string.cutsetwallpaper),
						getResources().getString(R.string.viewsourceimage),
						getResources().getString(R.string.delete) };
				new AlertDialog.Builder(ManageActivity.this).setItems(items,	new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int pos) {
								if (pos == 0) {
									// Runs asynchronously and reports back through this activity's
									// OnReadey and OnFinash.
									wallpaper.setWallpaperAsync(file, ManageActivity.this);
								} else if(pos == 1) {
									Intent intent = new Intent(ManageActivity.this,CropImage.class);
									intent.putExtra("data", file.getPath());
									startActivity(intent);
								}else if (pos == 2) {
										Intent intent = new Intent(ManageActivity.this,FullScreenActivity.class);
										intent.putExtra("file", file.getPath());
										startActivity(intent);
								}else if(pos==3)
								{
									new AlertDialog.Builder(ManageActivity.this).setTitle(R.string.suree).setMessage(R.string.suremessage).setNegativeButton(R.string.crop_discard_text, new DialogInterface.OnClickListener(){

										@Override
										public void onClick(DialogInterface dialog, int which) {
											
										}}).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener(){

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Removes the file from disk and from the shared
												// list, then shows the empty view if that was the
												// last item.
												file.delete();
												data.remove(file);
												adapter.notifyDataSetChanged();
												if(data.size()==0){
													minflater2.setVisibility(View.VISIBLE);
												}else{
													minflater2.setVisibility(View.GONE);
												}
												
											}}).create().show();
								}else {
									Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
									bitmap.recycle();
								}
							}
						}).create().show();
				return true;
			}
		});
		btnSelect = findViewById(R.id.btnSelect);
		btnDelete = findViewById(R.id.btndelete);
		// Opens a system chooser for any image type; the picked content comes back in
		// onActivityResult under REQUEST_IMAGE.
		btnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				Intent pickIntent = Intent.createChooser(intent, "Select Picture");
				startActivityForResult(pickIntent, REQUEST_IMAGE);
			}
		});
		// In selection mode counttx acts as the confirm button: with a selection it asks before
		// deleting, with none it just leaves selection mode, and either way isDelete ends false.
		counttx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter.selectdelete.size() > 0) {
					new AlertDialog.Builder(ManageActivity.this).setTitle(
							R.string.suree).setMessage(
							String.format("您确定要删除这%d张壁纸吗?",
									adapter.selectdelete.size()))
							.setNegativeButton(R.string.crop_discard_text,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Cancelling keeps the files but still clears the
											// selection and restores the browse-mode header and
											// buttons.
											adapter.over();
											((TextView) ManageActivity.this
													.findViewById(R.id.textView1))
													.setText(R.string.manager_title);
											((TextView) ManageActivity.this.findViewById(R.id.btnDeleteText))
													.setText(R.string.delete);
											btnSelect.setVisibility(View.VISIBLE);
											counttx.setVisibility(View.GONE);
										}
									})
							.setPositiveButton(R.string.delete,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// delete has to run before adapter.over, because over
											// clears selectdelete, the list that delete iterates.
											delete();
											adapter.over();
											((TextView) ManageActivity.this
													.findViewById(R.id.textView1))
													.setText(R.string.manager_title);
											((TextView) ManageActivity.this.findViewById(R.id.btnDeleteText))
													.setText(R.string.delete);
											btnSelect.setVisibility(View.VISIBLE);
											counttx.setVisibility(View.GONE);
										}
									}).create().show();
				} else {
					adapter.over();
					((TextView) ManageActivity.this.findViewById(R.id.textView1))
							.setText(R.string.manager_title);
					((TextView) ManageActivity.this.findViewById(R.id.btnDeleteText))
							.setText(R.string.delete);
					btnSelect.setVisibility(View.VISIBLE);
					counttx.setVisibility(View.GONE);
				}
				isDelete = false;
			}
		});
		// Toggles between browse and selection mode; entering clears any old selection through
		// adapter.start and hides the import button, and leaving restores the header texts.
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isDelete) {
					adapter.over();
					((TextView) ManageActivity.this.findViewById(R.id.textView1))
							.setText(R.string.manager_title);
					((TextView) ManageActivity.this.findViewById(R.id.btnDeleteText))
							.setText(R.string.delete);
					btnSelect.setVisibility(View.VISIBLE);
					counttx.setVisibility(View.GONE);
				} else {
					btnSelect.setVisibility(View.GONE);
					adapter.start();
					((TextView) ManageActivity.this.findViewById(R.id.textView1))
							.setText(R.string.groupdelete);
					((TextView) ManageActivity.this.findViewById(R.id.btnDeleteText))
							.setText(R.string.crop_discard_text);
					counttx.setVisibility(View.VISIBLE);
					Common.showMessage(ManageActivity.this,
							R.string.choicedelete);
				}
				isDelete = !isDelete;
			}
		});
		
		// When the system starts this screen as a wallpaper picker, the list loads at once, the
		// empty view's buttons are hidden, and a more button opens WelcomeActivity and closes this
		// screen; isInActivityGroup is cleared so back falls through to the superclass.
		if (Intent.ACTION_SET_WALLPAPER.equalsIgnoreCase(getIntent().getAction())) {
			start(null);
			isInActivityGroup = false;
			minflater2.findViewById(R.id.button1).setVisibility(View.INVISIBLE);
			minflater2.findViewById(R.id.button2).setVisibility(View.INVISIBLE);
			View btnMore = findViewById(R.id.btnMore);
			btnMore.setVisibility(View.VISIBLE);
			btnMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ManageActivity.this,WelcomeActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}
	}
	/**
	 * Copies the image at uri into the getSavePath(1) directory and returns a string resource id
	 * for the outcome. The stream is opened twice, once to compute the MD5 used as the file name
	 * (for ex png, <md5>.png) and once to copy. Returns sdcard_failded when no directory is
	 * available, write_file_failed when the hash is null, and md5_failed if copying throws.
	 */
	private  int write(ContentResolver cr,Uri uri, String ex) throws FileNotFoundException
	{
		int message = 0;
		File file = wallpaper.getSavePath(1);
		if (file != null) {
			String md5 = CacheHelper.encodeMD5(cr.openInputStream(uri));
			if (md5 != null) {
				File taget = new File(file.getAbsolutePath() + File.separator + md5 + "." + ex);
				// An existing file with the same hash is replaced, so importing the same image
				// twice leaves one file.
				if (taget.exists())
					taget.delete();
				try {
					InputStream input = cr.openInputStream(uri);
					FileOutputStream out = new FileOutputStream(taget);
					byte[] buffer = new byte[8192];
					int temp = 0;
					// Copies in 8 KB chunks until read returns 0 or -1.
					while ((temp = input.read(buffer, 0, buffer.length)) > 0) {
						out.write(buffer, 0, temp);
					}
					out.close();
					input.close();
					message =  R.string.write_file_succeeded;
				} catch (Exception ex2) {
					ex2.printStackTrace();
					message =  R.string.md5_failed;
				}
			} else {
				message =  R.string.write_file_failed;
			}
		} else {
			message = R.string.sdcard_failded;
		}
		return message;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_IMAGE:
			try {
				Uri uri = data.getData();
				ContentResolver cr = this.getContentResolver();
				int message = 0;
				String state = Environment.getExternalStorageState();
				// An import is only attempted while external storage is mounted; otherwise the
				// sdcard message is shown.
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					// checkFormat yields the file extension, or null for an unsupported format,
					// which ends the import with unsupport_file_format.
					String ex = BitmapHelper.checkFormat(cr.openInputStream(uri));
					if (ex != null) {
						
						// Final copies so the confirmation dialog's listener can call write later.
						final String ex2 = ex;
						final ContentResolver cr2 = cr;
						final  Uri uri2 = uri;
						
						Point point = BitmapHelper.checkBitmapSize(cr.openInputStream(uri));
						Size display = Common.getPixels(this, true);
						// Images at least as large as the screen in both dimensions are written at
						// once: with a 1080x1920 display, a 1200x2000 image is written directly,
						// while an 800x600 one opens the confirmation dialog showing its width and
						// height.
						if (point != null && point.x >= display.x
								&& point.y >= display.y) {
							message=	write(cr, uri, ex);
						} else {
							// Image is smaller than the screen: ask before importing it
							new AlertDialog.Builder(this)
							.setTitle(R.string.pleasenotice)
							.setMessage(getString(R.string.sureinput)+String.format("宽:%d 高:%d", point.x,point.y))
							.setPositiveButton(R.string.input,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											
											try {
												// The dialog path shows its own result and reloads
												// the list, because the outer code has already
												// finished with message still 0 by the time the user
												// answers.
												Common.showMessage(ManageActivity.this,
														write(cr2, uri2, ex2));
												start(null);
											} catch (FileNotFoundException e) {
												e.printStackTrace();
											}
										}
									})
							.setNegativeButton(R.string.crop_discard_text,
									null)
							.create().show();
						}
						// Set on the expectation that the list is about to be non-empty; the start
						// call below sets these views again from the actual contents.
						minflater2.setVisibility(View.GONE);
						btnDelete.setVisibility(View.VISIBLE);
					} else {
						message = R.string.unsupport_file_format;
					}
				} else {
					message = R.string.sdcard_failded;
				}
				if (message != 0)
					Common.showMessage(this, message);
				// Reloads right away; when the confirmation dialog is still pending the file has
				// not been written yet, so the dialog's listener reloads again after writing.
				start(null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rebuilds data from the getSavePath(0) and getSavePath(1) directories. A file is kept only
	 * when checkBitmapSize returns a positive width and height, and any other file is deleted from
	 * disk. The list is then sorted by lastModified descending, the adapter gets fresh display
	 * dimensions, and the delete button, empty view and more-button text are set from whether
	 * anything was found.
	 */
	@Override
	public void start(ApiRoot api) {
		data.clear();
		// Notifying right after clear keeps the grid consistent with the emptied list while the
		// directories are scanned.
		adapter.notifyDataSetChanged();
		File incsavedir = wallpaper.getSavePath(0);
		if (incsavedir != null) {
			File[] list = incsavedir.listFiles();
			for (int i = 0; i < list.length; i++) {
				Point p = BitmapHelper.checkBitmapSize(list[i]);
				if (p != null && p.x > 0 && p.y > 0) {
					data.add(list[i]);
				} else {
					list[i].delete();
				}
			}
		}
		File incsavedir2 = wallpaper.getSavePath(1);
		if (incsavedir2 != null) {
			File[] list = incsavedir2.listFiles();
			for (int i = 0; i < list.length; i++) {
				Point p = BitmapHelper.checkBitmapSize(list[i]);
				if (p != null && p.x > 0 && p.y > 0) {
					data.add(list[i]);
				} else {
					list[i].delete();
				}
			}
		}
		// Newest files first
		Collections.sort(data, new Comparator<File>() {
					@Override
					public int compare(File f1, File f2) {
						long t1 = f1.lastModified();
						long t2 = f2.lastModified();
						// Descending order: with f1 at 100 and f2 at 200, t2 > t1 returns 1, so f2
						// is placed before f1.
						return t2 > t1 ? 1 : (t2 < t1 ? -1 : 0);
					}
				});
		// Refreshing the display size here lets cells inflated after a reload follow the current
		// screen size.
		adapter.setDisplayPixels(Common.getReSize(this));
		adapter.notifyDataSetChanged();
		
		if(api!=null){
			s = api.tryluck.api;
		}
		if(data.size()==0){
			btnDelete.setVisibility(View.INVISIBLE);
			minflater2.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.btnMoreText)).setText(R.string.manage_more1);
		}else{
			btnDelete.setVisibility(View.VISIBLE);
			minflater2.setVisibility(View.GONE);
			((TextView) findViewById(R.id.btnMoreText)).setText(R.string.manage_more2);
		}
	}
	
	/**
	 * Deletes every selected file from disk and from data, clears the selection and updates the
	 * empty view; callers then leave selection mode with adapter.over.
	 */
	private void delete() {
		for (int i = 0; i < adapter.selectdelete.size(); i++) {
			File file = adapter.selectdelete.get(i);
			data.remove(file);
			file.delete();
		}
		adapter.selectdelete.clear();
		adapter.notifyDataSetChanged();
		if (data.size() == 0) {
			btnDelete.setVisibility(View.INVISIBLE);
			minflater2.setVisibility(View.VISIBLE);
		} else {
			btnDelete.setVisibility(View.VISIBLE);
			minflater2.setVisibility(View.GONE);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In selection mode, back only leaves that mode and consumes the key; inside the activity
		// group it returns false so the key is not handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isDelete) {
				adapter.over();
				((TextView) findViewById(R.id.textView1))
						.setText(R.string.manager_title);
				((TextView) findViewById(R.id.btnDeleteText))
						.setText(R.string.delete);
				btnSelect.setVisibility(View.VISIBLE);
				counttx.setVisibility(View.GONE);
				isDelete = false;
				return true;
			}else if(isInActivityGroup){
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	

	/**
	 * Rebuilds the adapter for the new column count, 4 in landscape and 2 in portrait, because
	 * existing cells were sized for the old count. The selection is copied first since the new
	 * adapter starts with an empty selectdelete; adapter.start(dels) restores it and also puts the
	 * new adapter into selection mode.
	 */
	@Override
	public void orientation(boolean landscape) {
		int cols = landscape ? 4 : 2;
		ArrayList<File> dels = null;
		if(isDelete)
		{
			dels = new ArrayList<File>();
			dels.addAll(adapter.selectdelete);
		}
		GridView gridview = (GridView) this.findViewById(R.id.gridview);
		gridview.setNumColumns(cols);
		adapter = new ImageAdapter(this, data, R.layout.list_item_manage);
		adapter.setCols(cols);
		if(dels!=null)
		{
			adapter.start(dels);
		}
		gridview.setAdapter(adapter);
	}

	/**
	 * Grid adapter over the shared data list. isdelete makes each image clickable so taps toggle
	 * membership in selectdelete, and getView shows the highlight and check views for selected
	 * files.
	 */
	protected class ImageAdapter extends ImageBaseAdapter<File> {
		public ImageAdapter(Activity context, List<File> data, int resource) {
			super(context, data, resource);
			// Initial size used for cell layout; start replaces it through setDisplayPixels.
			displayPixels = Common.getReSize(context);
		}

		private Size displayPixels;

		public void setDisplayPixels(Size pixels) {
			this.displayPixels = pixels;
		}
		public boolean isdelete=false;
			public void start(List<File> files)
			{
				selectdelete.addAll(files);
				isdelete = true;
				notifyDataSetChanged();
			}
		/**
		 * Enters selection mode with an empty selection.
		 */
		public void start() {
			selectdelete.clear();
			isdelete = true;
			notifyDataSetChanged();
		}

		/**
		 * Leaves selection mode, drops the selection and redraws all cells.
		 */
		public void over() {
			isdelete = false;
			selectdelete.clear();
			notifyDataSetChanged();
		}

		/**
		 * Files marked for deletion; the activity's delete method and counttx handler read and
		 * clear it directly.
		 */
		public ArrayList<File> selectdelete = new ArrayList<File>();
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imgbg;
			ImageView imgbu;
			ImageView duigou;
			// Cell size is fixed only when a view is first inflated: each side of the display
			// divided by cols, so 1080x1920 with 2 columns gives 540x960. Recycled views keep
			// their old size, which is why orientation builds a new adapter.
			if (convertView == null) {
				convertView = mInflater.inflate(resourceId, parent, false);
				imgbg = (ImageView) convertView.findViewById(R.id.imgbg);
				imgbu = (ImageView) convertView.findViewById(R.id.imgbu);
				duigou = (ImageView) convertView.findViewById(R.id.duigou);
				imgbg.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imgbu.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int w = displayPixels.x / cols;
				int h = displayPixels.y / cols;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
				imgbg.setLayoutParams(params);
				imgbu.setLayoutParams(params);
				imgbu.setOnClickListener(listener);
			} else {
				imgbg = (ImageView) convertView.findViewById(R.id.imgbg);
				imgbu = (ImageView) convertView.findViewById(R.id.imgbu);
				duigou = (ImageView) convertView.findViewById(R.id.duigou);
			}
			File file = listData.get(position);
			// During a fling getBitmapWithExists is used in place of getBitmap.
			if (requestImage) {
				imgbu.setImageBitmap(getBitmap(file));
			} else {
				imgbu.setImageBitmap(getBitmapWithExists(file));
			}
			// The tag carries the file to the click listener, because recycled views show
			// different files over time.
			imgbu.setTag(file);
			// The image is clickable only in selection mode, so taps toggle the selection only
			// there.
			imgbu.setClickable(isdelete);
			if (selectdelete.contains(file)) {
				imgbg.setVisibility(View.VISIBLE);
				duigou.setVisibility(View.VISIBLE);
			} else {
				imgbg.setVisibility(View.GONE);
				duigou.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		/**
		 * Toggles the tapped file in selectdelete and writes the new count into counttx's confirm
		 * label; three selected files show 3 in brackets.
		 */
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File file = (File) v.getTag();
				if (selectdelete.contains(file)) {
					selectdelete.remove(file);
				} else {
					selectdelete.add(file);
				}
				counttx.setText("确认(" + selectdelete.size() + ")");
				notifyDataSetChanged();
			}
		};

		/**
		 * Divisor for the display size in getView; the activity sets it from the screen
		 * orientation.
		 */
		private int cols = 2;

		public int getCols() {
			return cols;
		}

		public void setCols(int cols) {
			this.cols = cols;
		}
	}

	/**
	 * The inflated empty-state view, shown whenever data is empty.
	 */
	private View minflater2;

	/**
	 * Called by WallpaperHelper; detaches this activity's bitmap helper from the application and
	 * clears its bitmaps, and OnFinash reattaches the helper.
	 */
	@Override
	public void OnReadey() {
		LoveApplication.from(this).removeBitmapHelper(getBitmapHelper());
		LoveApplication.from(this).clearBitmap();
	}

	/**
	 * Maps the wallpaper result state to a message: 4097 succeeded, 4098 failed and 4099 out of
	 * memory, while any other state shows nothing. It then restores bitmaps with waitingDialog and
	 * re-registers the bitmap helper that OnReadey removed.
	 */
	@Override
	public void OnFinash(int state) {
		int message = 0;
		switch (state) {
		case 4097:
			message = R.string.setwallpaper_succeeded;
			break;
		case 4098:
			message = R.string.setwallpaper_failed;
			break;
		case 4099:
			message = R.string.setwallpaper_outofmemory;
			break;
		}
		if (message > 0)
			Common.showMessage(this, message);
		LoveApplication.from(this).restoreBitmap(waitingDialog);
		LoveApplication.from(this).addBitmapHelper(getBitmapHelper());
	}
}
