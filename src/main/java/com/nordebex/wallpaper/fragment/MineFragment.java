/*
 * Shows the signed-in user's profile page and changes the user's avatar. When a session is
 * available, onCreateView binds the profile and buttons and registers for OAuth events, and
 * onActivityCreated requests per-category counters whose parsed result fills the count labels.
 * Most clicks open another activity with a URL or album JSON taken from the application's
 * api2Index.user. Changing the avatar is a static flow that other screens can also use: changeFace
 * offers camera or gallery, handleChangeFace receives the activity results, crops camera photos to
 * 256x256, then uploads the file behind a progress dialog. The static tempFace carries the image
 * file between these calls, so they must run in that order.
 */
package com.nordebex.wallpaper.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.MenuFragment;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.FavsActivity;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.activity.PuzzlesActivity;
import com.nordebex.wallpaper.activity.TagActivity;
import com.nordebex.wallpaper.activity.UploadActivity;
import com.nordebex.wallpaper.activity.UserFollowActivity;
import com.nordebex.wallpaper.activity.UserFollowTagActivity;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.ProgressBarDialog;
import com.nordebex.wallpaper.cropimage.CropImage2;
import com.nordebex.wallpaper.cropimage.CropInfo;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2Fav;
import com.nordebex.wallpaper.model.Api2List;
import com.nordebex.wallpaper.model.Api2Result;
import com.nordebex.wallpaper.oauth.OAuth;

import java.io.File;
import java.util.EventListener;
import java.util.TreeMap;

public class MineFragment extends BaseFragment implements View.OnClickListener, OAuth.OnOAuthEventListener {

	/**
	 * Holds every view of the profile layout, looked up once from a parent view so later code does
	 * not repeat findViewById.
	 */
	private class Controls {

		public ImageView image1;
		public TextView tvName;
		public ImageView ivFace;
		public View cbVip;
		public TextView tvFavs;
		public TextView tvDowns;
		public TextView tvShares;
		public TextView tvPlays;
		public TextView tvUploads;
		public View btFavs;
		public View btDowns;
		public View btShares;
		public View btPlays;
		public View btTags;
		public View btMember;
		public View lFavs;
		public View lDowns;
		public View lShares;
		public View lPlays;
		public View lUploads;
		public View btFace;
		public View btUpload;
		public View btPrivate;

		public View btFollowUser;
		public View btFollowTag;
		public View btFollowFans;

		/**
		 * Each field is looked up under the given parent; an ID absent from that layout leaves its
		 * field null.
		 */
		public Controls(View parent) {
			image1 = (ImageView) parent.findViewById(R.id.image1);
			tvName = (TextView) parent.findViewById(R.id.tvName);
			ivFace = (ImageView) parent.findViewById(R.id.ivFace);
			cbVip = (View) parent.findViewById(R.id.cbVip);
			tvFavs = (TextView) parent.findViewById(R.id.tvFavs);
			tvDowns = (TextView) parent.findViewById(R.id.tvDowns);
			tvShares = (TextView) parent.findViewById(R.id.tvShares);
			tvPlays = (TextView) parent.findViewById(R.id.tvPlays);
			tvUploads = (TextView) parent.findViewById(R.id.tvUploads);
			btFavs = (View) parent.findViewById(R.id.btFavs);
			btDowns = (View) parent.findViewById(R.id.btDownload);
			btShares = (View) parent.findViewById(R.id.btShare);
			btPlays = (View) parent.findViewById(R.id.btPuzzle);
			btTags = (View) parent.findViewById(R.id.btTags);
			btMember = (View) parent.findViewById(R.id.btMember);
			lFavs = (View) parent.findViewById(R.id.lFavs);
			lDowns = (View) parent.findViewById(R.id.lDownload);
			lShares = (View) parent.findViewById(R.id.lShare);
			lPlays = (View) parent.findViewById(R.id.lPuzzle);
			lUploads = (View) parent.findViewById(R.id.lUploads);
			btFace = (View) parent.findViewById(R.id.btFace);
			btUpload = (View) parent.findViewById(R.id.btUpload);
			btPrivate = (View) parent.findViewById(R.id.btPrivate);
			btFollowUser = (View) parent.findViewById(R.id.btFollowUser);
			btFollowTag = (View) parent.findViewById(R.id.btFollowTag);
			btFollowFans = (View) parent.findViewById(R.id.btFollowFans);
		}
	}

	/**
	 * Returns null for a null parent, which is how the counter callback skips UI updates when the
	 * layout can no longer be found.
	 */
	public Controls getControls(View parent) {
		return parent != null ? new Controls(parent) : null;
	}

	/**
	 * Set only when a session was available in onCreateView and cleared in onDestroyView, so it is
	 * null for a signed-out view.
	 */
	private Controls mCtrls;

	@Override
	public void onRefresh() {
		// Reloads the avatar; a null mCtrls or a missing session raises an exception that the
		// empty catch ignores.
		try {
			if (OAuth.current().available())
				BitmapTask.loadBitmap(OAuth.current().oAuth().face, mCtrls.ivFace, 240, false);
		} catch (Exception e) {
			;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Turns on the onCreateOptionsMenu and onOptionsItemSelected callbacks for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// IDs 0x2001 and 0x2002 are matched in onOptionsItemSelected; both items stay in the
		// overflow menu.
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 0x2001, Menu.NONE, "帐户设置"), MenuItem.SHOW_AS_ACTION_NEVER);
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 0x2002, Menu.NONE, "退出"), MenuItem.SHOW_AS_ACTION_NEVER);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The first item reopens login with REQUEST_FACE, the same request code used for avatar
		// results, so its result also passes through handleChangeFace.
		if (item.getItemId() == 0x2001) {
			OAuth.current().login(getActivity(), REQUEST_FACE);
		} else if (item.getItemId() == 0x2002) {
			OAuth.current().logout();
			// After logout the main activity switches back to the Home menu entry, since this page
			// needs a session.
			MainActivity.current(this).menuSelected(MenuFragment.Menu.Home);
		}

		// The result of the superclass is returned even for the two handled items.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.menu_mine);

		View view = inflater.inflate(R.layout.fragment_mine, container, false);

		// Signed out, the inflated layout is returned with no views bound and no listener
		// registered.
		if (OAuth.current().available()) {
			mCtrls = getControls(view);
			BitmapTask.loadBitmap(OAuth.current().oAuth().face, mCtrls.ivFace, 240, false);
			mCtrls.tvName.setText(OAuth.current().oAuth().name);
			// The VIP box is only an indicator: it is hidden for non-VIP users and made
			// unclickable.
			mCtrls.cbVip.setVisibility(OAuth.current().isVip() ? View.VISIBLE : View.GONE);
			mCtrls.cbVip.setClickable(false);
			mCtrls.btFavs.setOnClickListener(this);
			mCtrls.btDowns.setOnClickListener(this);
			mCtrls.btShares.setOnClickListener(this);
			mCtrls.btPlays.setOnClickListener(this);
			mCtrls.btTags.setOnClickListener(this);
			mCtrls.btMember.setOnClickListener(this);
			mCtrls.lFavs.setOnClickListener(this);
			mCtrls.lDowns.setOnClickListener(this);
			mCtrls.lShares.setOnClickListener(this);
			mCtrls.lPlays.setOnClickListener(this);
			mCtrls.lUploads.setOnClickListener(this);
			mCtrls.ivFace.setOnClickListener(this);
			mCtrls.btFace.setOnClickListener(this);
			mCtrls.btUpload.setOnClickListener(this);
			mCtrls.btPrivate.setOnClickListener(this);

			mCtrls.btFollowUser.setOnClickListener(this);
			mCtrls.btFollowTag.setOnClickListener(this);
			mCtrls.btFollowFans.setOnClickListener(this);

			// The background image is requested at the device's smaller pixel dimension from
			// Common.getMinPixels.
			BitmapTask.loadBitmap(LoveApplication.current().api2Index.user.bgimage, mCtrls.image1, Common.getMinPixels(getActivity()), false);

			// Registers this fragment for OAuth events; onDestroyView removes it again so the
			// listener does not outlive the view.
			OAuth.current().addOAuthListener(this, this);
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		// Removing the listener before nulling mCtrls stops OAuth events from reaching a destroyed
		// view.
		OAuth.current().removeOAuthListener(this);
		mCtrls = null;
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		String url;

		// Button and label IDs share cases, so tapping a count or its button opens the same
		// screen.
		switch (v.getId()) {
		case R.id.btFavs:
		case R.id.lFavs:
			url = LoveApplication.current().api2Index.user.favorites;
			intent = new Intent(getActivity(), FavsActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("name", getString(R.string.mine_favs));
			startActivity(intent);
			break;
		case R.id.btDownload:
		case R.id.lDownload:
			url = LoveApplication.current().api2Index.user.download;
			intent = new Intent(getActivity(), TagActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("name", getString(R.string.mine_downloads));
			// Only the downloads list is opened with the delete flag set.
			intent.putExtra("delete", true);
			startActivity(intent);
			break;
		case R.id.btShare:
		case R.id.lShare:
			url = LoveApplication.current().api2Index.user.share;
			intent = new Intent(getActivity(), com.nordebex.wallpaper.activity.TagActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("name", getString(R.string.mine_shares));
			startActivity(intent);
			break;
		case R.id.btPuzzle:
		case R.id.lPuzzle:
			url = LoveApplication.current().api2Index.user.puzzle;
			intent = new Intent(getActivity(), PuzzlesActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("name", getString(R.string.mine_puzzles));
			startActivity(intent);
			break;
		case R.id.lUploads:
		case R.id.btUpload:
			// Uploads get the user's album serialized to JSON rather than a list URL.
			startActivity(new Intent(getActivity(), UploadActivity.class).putExtra("api.album", JsonEx.toJSONString(LoveApplication.current().api2Index.user.album)).putExtra("name", getString(R.string.mine_upload)));
			break;
		case R.id.btTags:
			url = LoveApplication.current().api2Index.user.tag_image;
			intent = new Intent(getActivity(), TagActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("name", getString(R.string.mine_tags));
			startActivity(intent);
			break;
		case R.id.btMember:
			OAuth.current().goVip(getActivity());
			break;
		case R.id.ivFace:
			OAuth.current().login(getActivity(), REQUEST_FACE);
			break;
		case R.id.btFace:
			changeFace(this);
			break;
		case R.id.btPrivate:
			// The private library opens only when loginVipAsk returns true; otherwise nothing is
			// started here.
			if (OAuth.current().loginVipAsk(getActivity(), REQUEST_FACE, "使用私有库功能"))
				startActivity(new Intent(getActivity(), UploadActivity.class).putExtra("api.album", JsonEx.toJSONString(LoveApplication.current().api2Index.user.cloud.album)).putExtra("name", getString(R.string.mine_private)).putExtra("hide", true));
			break;
		case R.id.btFollowUser:
			// The three follow screens take their title from the signed-in user's name plus a
			// fixed suffix.
			startActivity(new Intent(getActivity(), UserFollowActivity.class).putExtra("url", LoveApplication.current().api2Index.user.follow.user.list).putExtra("name", OAuth.current().oAuth().name + "关注的用户"));
			break;
		case R.id.btFollowTag:
			startActivity(new Intent(getActivity(), UserFollowTagActivity.class).putExtra("url", LoveApplication.current().api2Index.user.follow.tag.list).putExtra("name", OAuth.current().oAuth().name + "关注的标签"));
			break;
		case R.id.btFollowFans:
			startActivity(new Intent(getActivity(), UserFollowActivity.class).putExtra("url", LoveApplication.current().api2Index.user.follow.fans).putExtra("name", OAuth.current().oAuth().name + "的粉丝"));
			break;
		default:
			break;
		}
	}

	/**
	 * Accepts both avatar request codes whatever the result code, so a caller can tell the result
	 * belongs to this flow.
	 */
	public static boolean tryHandleChangeFace(int requestCode, int resultCode) {
		return requestCode == REQUEST_FACE || requestCode == REQUEST_CAPTURE;
	}

	/**
	 * Called after a successful avatar upload, on the thread that runs onPostExecute.
	 */
	public interface ChangeFaceListener extends EventListener {
		void succeed();
	}

	/**
	 * Takes an Activity or a support Fragment as context; for a Fragment the host activity is used
	 * for dialogs and messages, while new activities are started from the Fragment so the result
	 * returns to it.
	 */
	public static boolean handleChangeFace(final Object context, int requestCode, int resultCode, Intent data, final ChangeFaceListener listener) {
		Activity a = null;

		if (context instanceof Activity) {
			a = (Activity) context;
		} else if (context instanceof Fragment) {
			a = ((Fragment) context).getActivity();
		}
		final Activity activity = a;

		if (requestCode == REQUEST_CAPTURE && (resultCode != Activity.RESULT_OK || tempFace == null || tempFace.length() <= 0)) {
			// No usable photo was taken, so nothing is cropped or uploaded.
			tempFace = null;
		} else if (requestCode == REQUEST_CAPTURE) {
			// The captured photo becomes the crop source and tempFace is replaced by a fresh cache
			// file for the cropped output.
			File from = tempFace;
			tempFace = new File(Folder.cache(), String.format("%d.jpg", System.currentTimeMillis()));

			Intent intent = new Intent(activity, CropImage2.class);
			CropInfo crop = new CropInfo();
			// One crop size with equal width, height, aspect and minimum of 256 gives a square
			// 256x256 result.
			crop.sizes = new CropInfo.CropSize[1];
			crop.sizes[0] = new CropInfo.CropSize();
			crop.sizes[0].outputX = 256;
			crop.sizes[0].outputY = 256;
			crop.sizes[0].aspectX = 256;
			crop.sizes[0].aspectY = 256;
			crop.sizes[0].minX = 256;
			crop.sizes[0].minY = 256;
			crop.out = tempFace.getPath();
			crop.source = from.getPath();
			intent.putExtra("info", crop.toJson());
			// The crop result returns under REQUEST_FACE, so the next call to this method takes
			// the upload branch.
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(intent, REQUEST_FACE);
			} else if (context instanceof Fragment) {
				((Fragment) context).startActivityForResult(intent, REQUEST_FACE);
			}
		} else if (requestCode == REQUEST_FACE) {
			// An empty or missing file (cancelled crop or picker) skips the upload, but tempFace
			// is still cleared below.
			if (tempFace != null && tempFace.length() > 0) {
				// The finished image is added to the media library before it is uploaded.
				Common.scanImageFileToLibrary(activity, tempFace);

				AsyncTask<File, Integer, Api2Result> task = new AsyncTask<File, Integer, Api2Result>() {

					long postsum;
					ProgressBarDialog dialog;

					@Override
					protected void onPreExecute() {
						// Runs on the UI thread before doInBackground; the dialog shows 0 to 100
						// percent.
						dialog = new ProgressBarDialog(activity);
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
					protected Api2Result doInBackground(File... params) {
						// The file is posted as a multipart field named face to the user's face
						// upload URL.
						String url = LoveApplication.current().api2Index.user.face.upload;
						TreeMap<String, File> files = new TreeMap<String, File>();
						files.put("face", params[0]);
						String json = HttpEx.post(url, files, new Http.OnPostProgress() {
							@Override
							public boolean transferred(long progress) {
								// start stores the total size before bytes are reported; for 512
								// of 2048 bytes this publishes 512 * 100 / 2048 = 25.
								publishProgress((int) (progress * 100 / postsum));
								return false;
							}

							@Override
							public void start(long sum) {
								postsum = sum;
							}
						});
						// A null or unparsable response is treated as a network failure in
						// onPostExecute.
						return JsonEx.parse(json, Api2Result.class);
					}

					@Override
					protected void onPostExecute(Api2Result result) {
						dialog.cancel();
						if (result != null) {
							// State 0 is the only success case: the OAuth data is reloaded, a
							// message is shown and the optional listener is notified; any other
							// state shows the server's info text.
							if (result.state == 0) {
								OAuth.current().initFromUrl();
								Common.showMessage(activity, "头像更换成功。");

								if (listener != null) {
									listener.succeed();
								}
							} else {
								Common.showMessage(activity, result.info);
							}
						} else {
							Common.showMessage(activity, R.string.networkfail);
						}

						super.onPostExecute(result);
					}

				};
				task.execute(tempFace);
			}

			// The task already received the file as its parameter, so clearing the shared
			// reference here does not affect the upload.
			tempFace = null;
		}

		// The return value does not depend on whether any work was done above.
		return tryHandleChangeFace(requestCode, resultCode);
	}

	public static void changeFace(final Object context) {
		// Cleared first so a file left from an earlier attempt cannot be uploaded if this one is
		// cancelled.
		tempFace = null;

		Context c = null;

		if (context instanceof Activity) {
			c = (Activity) context;
		} else if (context instanceof Fragment) {
			c = ((Fragment) context).getActivity();
		}

		Common.alert(c).setTitle("选择头像").setItems(new String[] { "从摄像头获取", "从相册中选择" }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// The camera writes its photo straight into this timestamped cache file
					// through EXTRA_OUTPUT, and the result comes back under REQUEST_CAPTURE for
					// cropping.
					tempFace = new File(Folder.cache(), String.format("%d.jpg", System.currentTimeMillis()));

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFace));
					if (context instanceof Activity) {
						((Activity) context).startActivityForResult(Intent.createChooser(intent, "请选择"), REQUEST_CAPTURE);
					} else if (context instanceof Fragment) {
						((Fragment) context).startActivityForResult(Intent.createChooser(intent, "请选择"), REQUEST_CAPTURE);
					}
				} else if (which == 1) {
					tempFace = new File(Folder.cache(), String.format("%d.jpg", System.currentTimeMillis()));

					// The gallery picker is asked to crop square to 256x256 and write into
					// tempFace, so its result goes straight to REQUEST_FACE and skips CropImage2.
					Intent intent = new Intent("android.intent.action.GET_CONTENT");
					intent.setType("image/*");
					intent.putExtra("crop", "true");
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFace));
					intent.putExtra("outputX", 256);
					intent.putExtra("outputY", 256);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputFormat", "JPEG");
					if (context instanceof Activity) {
						((Activity) context).startActivityForResult(Intent.createChooser(intent, "请选择"), REQUEST_FACE);
					} else if (context instanceof Fragment) {
						((Fragment) context).startActivityForResult(Intent.createChooser(intent, "请选择"), REQUEST_FACE);
					}
				}
			}

		}).setNegativeButton(R.string.cancel, null).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Lets avatar results started from this fragment continue the crop and upload flow; the
		// boolean result is not used here.
		handleChangeFace(this, requestCode, resultCode, data, null);

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One listener instance keeps the last counters received across repeated requests.
	 */
	private OnFavCompleteRequest favComplete = new OnFavCompleteRequest();

	/**
	 * Receives the parsed counter list; each category keeps its previous value when the new
	 * response leaves it null.
	 */
	private class OnFavCompleteRequest implements JsonEx.OnJsonParsedListener<Api2List> {

		public Api2Fav upload;
		public Api2Fav share;
		public Api2Fav puzzle;
		public Api2Fav download;
		public Api2Fav loved;

		public void setState(Controls ctrls) {
			if (loved != null) {
				// A limit of zero or less shows the unlimited label; with count 12 and limit 50
				// the text is 12/50.
				String s = loved.limit > 0 ? String.valueOf(loved.limit) : "无限";
				ctrls.tvFavs.setText(String.format("%d/%s", loved.count, s));
			}
			if (download != null) {
				ctrls.tvDowns.setText(String.valueOf(download.count));
			}
			if (share != null) {
				ctrls.tvShares.setText(String.valueOf(share.count));
			}
			if (puzzle != null) {
				ctrls.tvPlays.setText(String.valueOf(puzzle.count));
			}
			if (upload != null) {
				ctrls.tvUploads.setText(String.valueOf(upload.count));
			}
		}

		@Override
		public void OnJsonParsed(String url, Api2List list) {
			try {
				if (list != null) {
					// Only non-null parts overwrite the stored counters, so a partial response
					// keeps older values.
					if (list.loved != null)
						loved = list.loved;
					if (list.download != null)
						download = list.download;
					if (list.share != null)
						share = list.share;
					if (list.puzzle != null)
						puzzle = list.puzzle;
					if (list.upload != null)
						upload = list.upload;

					// The layout is looked up again through the activity rather than using mCtrls,
					// so a destroyed view yields null and no update; exceptions such as a detached
					// activity are ignored by the catch.
					Controls ctrls = getControls(getActivity().findViewById(R.id.layout_mine));
					if (ctrls != null) {
						setState(ctrls);
					}
				} else {
					Common.showMessage(getActivity(), R.string.networkfail);
				}
			} catch (Exception e) {
				;
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Counters are requested only with a session and a loaded api2Index, which supplies the
		// counter URL.
		if (OAuth.current().available() && LoveApplication.current().api2Index != null) {
			String favUrl = LoveApplication.current().api2Index.user.counter;
			JsonEx.parseUrlAsync(favUrl, Api2List.class, favComplete);
		}

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Request codes for avatar results; REQUEST_FACE also marks login and crop results.
	 */
	public static final int REQUEST_FACE = 0x3001;
	public static final int REQUEST_CAPTURE = 0x3002;
	/**
	 * Shared by all callers of the avatar flow: set by changeFace or the capture step, read by the
	 * next result, and cleared when the flow ends.
	 */
	private static File tempFace;
}
