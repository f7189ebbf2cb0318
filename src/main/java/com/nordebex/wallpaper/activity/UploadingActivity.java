/*
 * Drives the album upload flow: static helpers let a calling activity offer a camera or gallery
 * pick, turn the returned Uri into a local file path, check the image size against the album's
 * allowed sizes, and then either launch the cropper or start this activity. The caller must
 * forward its onActivityResult to handle so each step can continue. The chosen album and item live
 * in static fields across these activity round trips, and handle clears them for any request code
 * it does not know. Once started, the activity shows a preview and reads up to six tag fields. Its
 * upload method first posts a file fingerprint and the image dimensions to the verify URL, and
 * posts the file itself with a progress dialog only if verification returns state 0.
 */
package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.ProgressBarDialog;
import com.nordebex.wallpaper.cropimage.CropImage2;
import com.nordebex.wallpaper.cropimage.CropInfo;
import com.nordebex.wallpaper.library.CacheEx;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.ImageEx;
import com.nordebex.wallpaper.library.ImageInfo;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.Md5Utils;
import com.nordebex.wallpaper.model.Api2Album;
import com.nordebex.wallpaper.model.Api2AlbumAllowSize;
import com.nordebex.wallpaper.model.Api2AlbumItem;
import com.nordebex.wallpaper.model.Api2Result;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * 上传
 */
public class UploadingActivity extends BaseActivity {
	
	/**
	 * Request codes passed to startActivityForResult; handle routes results by these values, so
	 * they must not clash with other request codes the caller uses.
	 */
	public static final int REQUEST_CAMERA = 0x3001;
	public static final int REQUEST_IMAGE = 0x3002;
	public static final int REQUEST_CROP = 0x3003;
	public static final int REQUEST_UPLOAD = 0x3004;
	
	/**
	 * Return values of handle: RESULT_HANDLE means the result belonged to this flow,
	 * RESULT_COMPLETE means the upload activity reported RESULT_OK, and 0 means it was not
	 * handled.
	 */
	public static final int RESULT_HANDLE = 0x4001;
	public static final int RESULT_COMPLETE = 0x4002;

	/**
	 * Album API description that supplies the verify and image upload URLs used in upload.
	 */
	private Api2Album apiAlbum;
	private Api2AlbumItem mAlbum;
	/**
	 * Local path of the image to upload, received in the "file" extra set by goUpload.
	 */
	private String mFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All three extras are required; a missing extra or a failed parse closes the activity
		// before any view is set up.
		mFile = getIntent().getStringExtra("file");
		mAlbum = JsonEx.parse(getIntent().getStringExtra("json"), Api2AlbumItem.class);
		if (mFile == null || mAlbum == null) {
			finish();
			return;
		}
		apiAlbum = JsonEx.parse(getIntent().getStringExtra("api.album"), Api2Album.class);
		if (apiAlbum == null) {
			finish();
			return;
		}
		
		setTitle(mAlbum.name);
		setContentView(R.layout.activity_upload_preview);
		
		// init
		ImageView image1 = (ImageView) findViewById(R.id.image1);
		// text1 is prefilled with the album name, so it becomes the first tag unless the user
		// edits or clears it.
		EditText text1 = (EditText) findViewById(R.id.text1);
		
		View button1 = findViewById(R.id.button1);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});

		// image
		BitmapTask.loadBitmap(mFile, image1, Common.getMinPixels(this) / 2, false);
		text1.setText(mAlbum.name);
	}

	/**
	 * create menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * property
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle
		if (4097 == item.getItemId()) {
			upload();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reads the tag fields on the UI thread, then runs the verify-then-upload sequence on an
	 * AsyncTask; each call starts a new task with its own dialog.
	 */
	public void upload() {
		// init task
		AsyncTask<String, Integer, Api2Result> task = new AsyncTask<String, Integer, Api2Result>() {
			
			// Task-local state: the progress dialog, and the total byte count from the post's
			// start callback, which is the divisor for the percentage.
			ProgressBarDialog dialog;
			long postsum;
			
			@Override
			protected void onPreExecute() {
				dialog  = new ProgressBarDialog(UploadingActivity.this);
				dialog.setProgressTitle(R.string.str_uploading);
				dialog.setIndeterminate(false);
				dialog.setMax(100);
				dialog.show();
				super.onPreExecute();
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				dialog.setProgress(values[0]);
				super.onProgressUpdate(values);
			}
			
			@Override
			protected Api2Result doInBackground(String... params) {
				// file_uid is the MD5 string of the file followed directly by its SHA-1 string.
				String md5 = Md5Utils.computeFileMd5(mFile, null);
				String sha1 = Md5Utils.computeFileSha1(mFile, null);
				ImageInfo info = ImageEx.handle2(mFile);
				TreeMap<String, String> dic = new TreeMap<String, String>();
				dic.put("file_uid", md5 + sha1);
				dic.put("width", String.valueOf(info.width));
				dic.put("height", String.valueOf(info.height));
				// Verify step: the image is posted only when this yields a parsed result with
				// state 0; otherwise that verify result, or null, goes straight to onPostExecute.
				String json = HttpEx.post(apiAlbum.upload.verify, dic);
				Api2Result result = JsonEx.parse(json, Api2Result.class);
				if (result != null && result.state == 0) {
					TreeMap<String, Object> tree = new TreeMap<String, Object>();
					// Private albums are addressed by album_id, all others by the tag id tid.
					if (mAlbum.$private) {
						tree.put("album_id", String.valueOf(mAlbum.album_id));
					}
					else {
						tree.put("album_tag_id", String.valueOf(mAlbum.tid));
					}
					// Tags are sent under indexed keys tags[0], tags[1], … in the order the fields
					// were read; there are at most six, so the TreeMap's string ordering matches
					// the numeric order.
					for (int i = 0; i < params.length; i++) {
						tree.put("tags[" + i + "]", params[i]);
					}
					tree.put("image", new File(mFile));
					json = HttpEx.post(apiAlbum.upload.image, tree, new Http.OnPostProgress() {
						
						@Override
						public void start(long sum) {
							postsum = sum;
						}
						
						@Override
						public boolean transferred(long num) {
							// The percentage is computed in long arithmetic before the int cast;
							// for example, 512000 of 2048000 bytes gives 25.
							Integer[] values = new Integer[] { (int) (num * 100 / postsum) };
							publishProgress(values);
							return false;
						}
					});
					result = JsonEx.parse(json, Api2Result.class);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Api2Result result) {
				// On state 0 the activity sets RESULT_OK and finishes, which handle in the caller
				// turns into RESULT_COMPLETE; a non-zero state shows the server's info text; a
				// null result from a failed request or parse shows the network failure string.
				dialog.cancel();
				if (result != null) {
					if (result.state == 0) {
						Common.showMessage(UploadingActivity.this, "上传成功.");
						setResult(Activity.RESULT_OK);
						finish();
					}
					else {
						Common.showMessage(UploadingActivity.this, result.info);
					}
				}
				else {
					Common.showMessage(UploadingActivity.this, R.string.networkfail);
				}
				super.onPostExecute(result);
			}
		};
		// build tags
		ArrayList<String> list = new ArrayList<String>();
		// Each field is trimmed, and blank or null text is skipped, so the tags stay contiguous
		// with no empty entries.
		int[] ids = new int[] {
				R.id.text1, R.id.text2, R.id.text3,
				R.id.text4, R.id.text5, R.id.text6
		};
		for(int i:ids) {
			EditText text = (EditText) findViewById(i);
			Editable edit = text.getText();
			if (edit != null) {
				String str = edit.toString().trim();
				if (Common.stringHasContent(str)) {
					list.add(str);
				}
			}
		}
		// execute
		task.execute(Common.toArray(list, String.class));
	}

	// ===========================================================================
	// tools
	// ===========================================================================
	
	private static Uri staticUri;
	/**
	 * Static state carries the album, item and camera Uri across the separate activity launches of
	 * selection, crop and upload, so only one selection can be in progress at a time.
	 */
	private static Api2Album staticAlbum;
	private static Api2AlbumItem staticItem;
	
	/**
	 * enable upload
	 * @param apiAlbum
	 */
	public static boolean enableUpload(Api2Album apiAlbum) {
		Api2AlbumAllowSize[] allow_list = apiAlbum.allow_list;
		// Upload is offered only when the album lists at least one allowed size; a null list
		// counts as none.
		return allow_list != null && allow_list.length > 0;
	}
	
	/**
	 * choose select
	 * @param activity
	 * @param apiAlbum
	 * @param item
	 */
	public static void selectImage(final Activity activity, final Api2Album apiAlbum, final Api2AlbumItem item) {
		// Cleared first so that a dialog dismissed without a choice leaves no stale album or item;
		// they are set only once a source is picked.
		staticAlbum = null;
		staticItem = null;
		Common.alert(activity)
			.setTitle("选择壁纸")
			.setItems(new String[]{ "从摄像头获取", "从相册中选择" }, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					staticAlbum = apiAlbum;
					staticItem = item;
					if (which == 0) {
						// The camera writes its photo to this Uri instead of returning it in the
						// result intent, so it is kept for handle to read after REQUEST_CAMERA.
						staticUri = selectImageFromCamera(activity);
					}
					else if (which == 1) {
						selectImageFromLibrary(activity);
					}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create()
			.show();
	}
	
	/**
	 * select from camera
	 * @param activity
	 */
	public static Uri selectImageFromCamera(Activity activity) {
		// Inserts an empty MediaStore image entry for the capture to write into, then launches a
		// chooser for the capture intent; any exception returns null, and handle then skips the
		// image.
		Uri uri = null;
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    ContentValues values = new ContentValues(3);
		    values.put(MediaStore.Images.Media.DISPLAY_NAME, "love wallpaper");
		    values.put(MediaStore.Images.Media.DESCRIPTION, "love wallpaper capture image.");
		    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		    uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			activity.startActivityForResult(Intent.createChooser(intent, "请选择"), REQUEST_CAMERA);
		} catch(Exception e) {
			uri = null;
		}
		return uri;
	}

	/**
	 * select from library (gallery)
	 * @param activity
	 */
	public static void selectImageFromLibrary(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// The gallery picker is limited to JPEG images by MIME type.
		intent.setType("image/jpeg");
		activity.startActivityForResult(Intent.createChooser(intent, "请选择"), REQUEST_IMAGE);
	}
	
	/**
	 * upload
	 * @param activity
	 */
	public static void goUpload(Activity activity, Api2Album apiAlbum, Api2AlbumItem item, String file) {
		// The item and album travel as JSON strings and are parsed back in onCreate; the file path
		// is passed unchanged.
		activity.startActivityForResult(new Intent(activity, UploadingActivity.class)
			.putExtra("file", file)
			.putExtra("json", JsonEx.toJSONString(item))
			.putExtra("api.album", JsonEx.toJSONString(apiAlbum))
			, REQUEST_UPLOAD);
	}
	
	/**
	 * handle activity
	 * @param activity
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public static int handle(Activity activity, int requestCode, int resultCode, Intent data) {
		// result
		int result = 0;

		// handle result
		if (requestCode == REQUEST_IMAGE) {
			// Gallery result: the picked Uri is turned into a local path; RESULT_HANDLE is
			// returned whether or not an image came back.
			if (data != null && data.getData() != null) {
				handleImage(activity, staticAlbum, getFileFromUri(activity, data.getData()), staticItem);
			}
			result = RESULT_HANDLE;
		}
		else if (requestCode == REQUEST_CAMERA) {
			if (staticUri != null) {
				// Camera result: the saved staticUri is read rather than the intent data.
				handleImage(activity, staticAlbum, getFileFromUri(activity, staticUri), staticItem);
			}
			result = RESULT_HANDLE;
		}
		else if (requestCode == REQUEST_CROP) {
			if (resultCode == REQUEST_CAMERA) {
				// When the cropper's result code equals REQUEST_CAMERA, its "out" extra holds the
				// cropped file path, which is uploaded with the saved album and item.
				String path = data.getStringExtra("out");
				goUpload(activity, staticAlbum, staticItem, path);
			}
			result = RESULT_HANDLE;
		}
		else if (requestCode == REQUEST_UPLOAD) {
			result = RESULT_HANDLE;
			// Any return from the upload activity counts as handled; RESULT_OK turns it into
			// RESULT_COMPLETE.
			if (Activity.RESULT_OK == resultCode) {
				result = RESULT_COMPLETE;
			}
		}
		else {
			// Unknown request codes reset all static selection state and return 0.
			staticAlbum = null;
			staticItem = null;
			staticUri = null;
		}
		return result;
	}
	
	/**
	 * get image from uri
	 * @param activity
	 * @param uri
	 */
	private static String getFileFromUri(Activity activity, Uri uri) {
		// file
		String file = null;
		// A file scheme yields the path directly; a content scheme copies the stream into a cache
		// file keyed by the Uri string; a null Uri, a null or other scheme, or a failed copy
		// yields null.
		if (uri != null) {
			String scheme = uri.getScheme();
			if (scheme != null) {
				if (scheme.equalsIgnoreCase("file")) {
					file = uri.getPath();
				}
				else if (scheme.equalsIgnoreCase("content")) {
					File temp = CacheEx.requestFile(uri.toString());
					if (Common.saveContent(activity, uri, temp)) {
						file = temp.getPath();
					}
				}
			}
			
		}
		return file;
	}
	
	/**
	 * handle image
	 * @param activity
	 * @param apiAlbum
	 * @param file
	 * @param item
	 */
	public static boolean handleImage(Activity activity, Api2Album apiAlbum, String file, Api2AlbumItem item) {
		// A null path or an unreadable image returns false and shows nothing.
		if (file != null) {
			// image info
			ImageInfo info = ImageEx.handle2(file);
			if (info != null) {
				// Non-private albums start out needing a crop, while private ones never crop. An
				// exact match with any allowed size also clears the need. Every allowed size that
				// fits inside the image in both dimensions becomes a crop target whose output,
				// aspect and minimum all equal that size. For example, a 1080*1920 image with
				// allowed sizes 720*1280 and 1440*2560 yields a single 720*1280 target.
				boolean needCrop = !apiAlbum.$private();
				// compatible
				ArrayList<CropInfo.CropSize> cropSizes = new ArrayList<CropInfo.CropSize>();
				Api2AlbumAllowSize[] allow_list = apiAlbum.allow_list;
				for(Api2AlbumAllowSize size:allow_list) {
					if (info.width == size.width && info.height == size.height) {
						needCrop = false;
						break;
					}
					else if (info.width >= size.width && info.height >= size.height) {
						CropInfo.CropSize crop = new CropInfo.CropSize();
						crop.outputX = size.width;
						crop.outputY = size.height;
						crop.aspectX = size.width;
						crop.aspectY = size.height;
						crop.minX = size.width;
						crop.minY = size.height;
						cropSizes.add(crop);
					}
				}
				// check
				if (needCrop) {
					if (cropSizes.size() > 0) {
								
						// sort for large
						Collections.sort(cropSizes, new Comparator<CropInfo.CropSize>() {
							@Override
							public int compare(CropInfo.CropSize lhs, CropInfo.CropSize rhs) {
								return rhs.outputX * rhs.outputY - lhs.outputX * lhs.outputY;
							}
						});
						// crop
						CropInfo crop = new CropInfo();
						crop.source = file;
						// The cropped output goes to a cache file named after the current time in
						// milliseconds.
						crop.out = new File(Folder.cache(), String.format("%d.jpg", System.currentTimeMillis())).getPath();
						crop.sizes = Common.toArray(cropSizes, CropInfo.CropSize.class);
						activity.startActivityForResult(new Intent(activity, CropImage2.class)
							.putExtra("info", crop.toJson()), REQUEST_CROP);
						// Returns true only when the cropper was launched; the flow then resumes
						// in handle with REQUEST_CROP.
						return true;
						
					}
					else {
						// When no allowed size fits, an alert shows the image's own size and every
						// allowed size as "w*h", joined by commas with the trailing comma removed.
						StringBuilder str = new StringBuilder();
						for (Api2AlbumAllowSize size : allow_list) {
							str.append(size.width).append("*").append(size.height).append(",");
						}
						if (str.length() > 0) {
							str.deleteCharAt(str.length() - 1);
						}
						Common.alert(activity)
							.setTitle("图片尺寸不符合要求")
							.setMessage(String.format("当前图片: %d*%d\n至少应达到下列尺寸之一\n%s", info.width, info.height, str.toString()))
							.setPositiveButton(R.string.cancel, null)
							.create()
							.show();
					}
				}
				else {
					// Private album or exact size match: the file is uploaded as it is.
					goUpload(activity, apiAlbum, item, file);
				}
			}
		}
		return false;
	}
}
