/*
 * Shows the wallpapers stored locally in the save and include folders as a grid, and lets the user
 * preview, delete, import and relocate them. refresh rebuilds the whole list: addToList scans both
 * folders, the results are sorted with FileComparator, and the adapter's contents are replaced. It
 * runs when the activity is created, after a preview or crop returns result code 12289, and after
 * a folder move. An imported image goes through the system picker, then is either copied directly,
 * sent to CropImage, or shown with a warning first, depending on how its size compares with the
 * wallpaper size. Bulk deletion runs inside an action mode, and mMode holds that mode while it is
 * live so the home button can cancel it.
 */
package com.nordebex.wallpaper.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.PreviewImageActivity;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.controls.ListOnItemLongClickBaseListener;
import com.nordebex.wallpaper.controls.ListOnItemLongClickListener;
import com.nordebex.wallpaper.controls.LocalImageRemoveAbleAdapter;
import com.nordebex.wallpaper.controls.SaveAsAlertDialog;
import com.nordebex.wallpaper.cropimage.CropImage;
import com.nordebex.wallpaper.library.CacheEx;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.FileComparator;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.ImageEx;
import com.nordebex.wallpaper.library.ImageInfo;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Image;
import com.nordebex.wallpaper.model.Api2Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalFragment extends ListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Non-null only while the bulk-delete action mode is showing; onHomeClick and
	 * onDestroyActionMode reset it to null.
	 */
	ActionMode mMode;

	private Comparator<Api2Item> comparator = new FileComparator();
	private LocalImageRemoveAbleAdapter adapter;
	private GridView gridview;

	/**
	 * These request codes also serve as options-menu item ids: the REQUEST_PREVIEW id starts bulk
	 * delete, the REQUEST_CROP id opens the import picker, and the picker's result returns under
	 * REQUEST_IMAGE.
	 */
	private final int REQUEST_PREVIEW = 0x2001;
	private final int REQUEST_IMAGE = 0x2002;
	private final int REQUEST_CROP = 0x2003;

	@Override
	protected BaseAdapter onCreateListAdapter(Bundle savedInstanceState) {
		// Starts empty and is filled by refresh. The field keeps the same instance the grid uses,
		// so later clear/add/remove calls change what the grid shows.
		adapter = new LocalImageRemoveAbleAdapter(getActivity(),
				new ArrayList<Api2Item>());
		return adapter;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Recomputes the column count for the new configuration and gives it to both the adapter
		// and the grid so item sizing matches the layout.
		int cols = Common.getColumnNums(getActivity());
		adapter.setCols(cols);
		gridview.setNumColumns(cols);
	}

	@Override
	protected View onCreateListView(LayoutInflater inflater) {
		getActivity().setTitle(R.string.menu_local);

		gridview = new GridView(getActivity());
		int cols = Common.getColumnNums(getActivity());
		gridview.setNumColumns(cols);
		gridview.setSelector(R.drawable.drawable_transparent);
		// Relies on adapter already having been created by onCreateListAdapter.
		adapter.setCols(cols);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(this);
		gridview.setOnItemLongClickListener(new ListOnItemLongClickListener(
				getActivity(),
				new ListOnItemLongClickBaseListener.OnAlertEventListener() {

					@Override
					public void onCreateMenuItem(ArrayList<String> menus) {
						// The long-press menu offers a single delete entry, and onSelectedItem
						// matches it by the same literal text.
						menus.add("删除");
					}

					@Override
					public void onSelectedItem(String selected,
							final Api2Item item) {
						if ("删除".equals(selected)) {
							Common.alert(getActivity())
									.setTitle(R.string.suree)
									.setMessage(R.string.suremessage)
									.setNegativeButton(R.string.cancel,
											null)
									.setPositiveButton(R.string.delete,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

													// Deletes the file at the item's original path, then
													// removes just that item from the adapter instead of
													// rescanning the folders.
													File file = new File(
															item.image.original);
													file.delete();
													adapter.remove(item);
													adapter.notifyDataSetChanged();
												}
											}).create().show();

						}
					}
				}));
		return gridview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Required so this fragment's onCreateOptionsMenu gets called.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Fills the grid from disk each time the activity is created.
		refresh();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean onHomeClick() {
		// While bulk delete is active, the home button leaves that mode and drops the pending
		// selection instead of navigating; returning true consumes the click.
		if (mMode != null) {
			adapter.cancelRemove();
			mMode.finish();
			mMode = null;
			return true;
		} else {
			return super.onHomeClick();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The full list travels through the application's shared dictionary under "data", not
		// through the intent; the clicked id is passed as the starting index.
		LoveApplication.current().putDictionary("data", adapter.getList());
		Intent intent = new Intent(getActivity(), PreviewImageActivity.class);
		intent.putExtra("index", (int) id);
		intent.putExtra("enterable", true);
		startActivityForResult(intent, REQUEST_PREVIEW);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes any existing items so that only this fragment's entries appear.
		menu.clear();
		// The import entry is not added for channel "47", so on that channel the REQUEST_CROP id
		// is never selected.
		if (!Common.getChannel(getActivity()).equalsIgnoreCase("47")) { // 渠道47不显示导入
			MenuItemCompat.setShowAsAction(
					menu.add(Menu.NONE, REQUEST_CROP, Menu.NONE, "导入")
							.setIcon(R.drawable.menubar_include), 1);
		}
		MenuItemCompat.setShowAsAction(
				menu.add(Menu.NONE, REQUEST_PREVIEW, Menu.NONE,
						R.string.delete).setIcon(R.drawable.menubar_delete), 1);
		// Id 8196 is handled in onOptionsItemSelected, where it picks a new storage folder; the
		// entry stays in the overflow menu.
		MenuItemCompat.setShowAsAction(
				menu.add(Menu.NONE, 8196, Menu.NONE, "更换壁纸存储路径"),
				MenuItem.SHOW_AS_ACTION_NEVER);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == REQUEST_PREVIEW) {
			// Puts the adapter into removal mode, then opens an action mode whose callback commits
			// or cancels that mode. If the support action bar is null, the adapter stays in
			// removal mode and mMode stays null.
			adapter.startRemove();

			ActionBar action = ((AppCompatActivity) getActivity())
					.getSupportActionBar();
			if (action != null) {
				mMode = action
						.startActionMode(new AnActionModeOfEpicProportions());
			}
		} else if (item.getItemId() == REQUEST_IMAGE) {
			CacheEx.deleteDir(Folder.save());
			adapter.clear();
			adapter.notifyDataSetChanged();
		} else if (item.getItemId() == REQUEST_CROP) {
			// Opens a chooser for any image type; the pick comes back under REQUEST_IMAGE, not
			// REQUEST_CROP.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "请选择"),
					REQUEST_IMAGE);
		} else if (item.getItemId() == 8196) {
			SaveAsAlertDialog saad = new SaveAsAlertDialog(getActivity());
			// Only a folder at the chosen level can be picked; once SettingsFragment.move
			// finishes, the grid is rebuilt from the new location.
			saad.setEnableSelectSubFolder(false);
			saad.setSureButtonText(R.string.select);
			saad.setOnCompleteEvent(new SaveAsAlertDialog.CompleteEvent() {
				@Override
				public void Complete(SaveAsAlertDialog sender, File path) {
					SettingsFragment.move(getActivity(), path,
							new SettingsFragment.OnMoveFolderListener() {
								@Override
								public void onComplete() {
									refresh();
								}
							});
				}
			});
			saad.showAlertDialog(Folder.root());
		}
		return super.onOptionsItemSelected(item);
	}

	public void refresh() {
		// The detail template comes from the loaded index when one exists; only saved images
		// receive it, and imported images get none.
		String url = null;
		if (LoveApplication.current().api2Index != null) {
			url = LoveApplication.current().api2Index.more.showinfo;
		}
		ArrayList<Api2Item> list = new ArrayList<Api2Item>();
		addToList(Folder.save(), list, url);
		addToList(Folder.include(), list, null);

		// Sorting happens once, after both folders are merged, so saved and imported images are
		// interleaved in the comparator's order.
		Collections.sort(list, comparator);

		adapter.clear();
		adapter.add(list);
		adapter.notifyDataSetChanged();
	}

	private void addToList(File dir, ArrayList<Api2Item> list, String url) {
		// A folder that is missing or is not a directory adds nothing; a null result from
		// listFiles is handled below.
		if (dir == null || !dir.exists() || !dir.isDirectory())
			return;

		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Any file that handle2 cannot read as an image with positive width and height is
				// deleted from disk, not just skipped.
				ImageInfo info = ImageEx.handle2(file);
				if (info != null && info.width > 0 && info.height > 0) {
					Api2Item item = new Api2Item();
					item.image = new Api2Image();
					item.image.small = file.getAbsolutePath();
					// Small, big and original all point to the same single local file.
					item.image.big = item.image.small;
					item.image.original = item.image.small;

					String filename = file.getName();
					if (!Common.stringHasContent(filename)) {
						file.delete();
						continue;
					}

					// The key is the file name up to its last dot: "abc.jpg" gives "abc",
					// "a.b.png" gives "a.b", and a name with no dot is used whole.
					int dot = filename.lastIndexOf(".");
					item.key = dot >= 0 ? filename.substring(0, dot) : filename;

					if (url != null) {
						// Replaces every "{key}" in the template; for example "x{key}" with key
						// "abc" becomes "xabc".
						item.detail = url.replace("{key}", item.key);
					}
					item.lastModified = file.lastModified();
					list.add(item);
				} else {
					file.delete();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PREVIEW:
			// Only this result code triggers a rescan; any other result leaves the grid unchanged.
			if (resultCode == 12289) {
				refresh();
			}
			break;
		case REQUEST_IMAGE: {
			try {
				// If the pick was cancelled and data is null, or the URI has no scheme, this
				// throws, and the catch block below only prints the trace.
				Uri uri = data.getData();
				String path = null;
				if (uri.getScheme().equalsIgnoreCase("file")) {
					path = uri.getPath();
				} else if (uri.getScheme().equalsIgnoreCase("content")) {
					// A content URI is copied into a cache file keyed by the URI string, so the
					// rest of the flow can work with a plain file path.
					File temp = CacheEx.requestFile(uri.toString());
					if (Common.saveContent(getActivity(), uri, temp)) {
						path = temp.getPath();
					}
				}
				if (path != null) {
					ImageInfo info = ImageEx.handle(path);
					if (info != null) {
						int width = info.width;
						int height = info.height;
						File save = Folder.include();
						if (save != null) {
							// Imported files are named by the current time in milliseconds plus
							// ".jpg", whatever the source format.
							final File target = new File(save.getAbsolutePath(),
									System.currentTimeMillis() + ".jpg");
							Size disp = Common
									.getWallpaperSize(getActivity());
							// Three cases, judged against the wallpaper size: an exact match is
							// copied byte for byte, an image at least as large in both dimensions
							// goes to CropImage, and anything else gets a warning first. With a
							// 1080x1920 wallpaper, a 2000x3000 image is cropped, while an 800x1920
							// image gets the warning.
							if (width == disp.x && height == disp.y) {
								FileOutputStream fos = new FileOutputStream(
										target);
								FileInputStream fis = new FileInputStream(path);
								byte[] buf = new byte[1024];
								int len = -1;
								while ((len = fis.read(buf)) > 0) {
									fos.write(buf, 0, len);
								}
								fis.close();
								fos.close();
								// Refreshes immediately, because no crop result will arrive for
								// this path.
								refresh();
							} else if (width >= disp.x && height >= disp.y) {
								Intent intent = new Intent(getActivity(),
										CropImage.class);
								intent.putExtra("data", path);
								intent.putExtra("out", target.getPath());
								startActivityForResult(intent, REQUEST_CROP);
							} else {
								// A final copy of path so the dialog listener can use it.
								final String _path = path;
								Common.alert(getActivity())
										.setTitle(R.string.warn)
										.setMessage(
												String.format(
														getResources()
																.getString(
																		R.string.local_import_tip),
														disp.x, disp.y, width,
														height))
										.setPositiveButton(
												R.string.local_import_continue,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Continuing past the warning starts the same crop
														// request as the larger-image case.
														Intent intent = new Intent(
																getActivity(),
																CropImage.class);
														intent.putExtra("data",
																_path);
														intent.putExtra("out",
																target.getPath());
														startActivityForResult(
																intent,
																REQUEST_CROP);
													}
												}).create().show();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			break;
		case REQUEST_CROP:
			if (resultCode == 12289) {
				refresh();
			}
			break;
		default:
			break;
		}
		// The base class receives every result after the local handling is done.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Callback for the bulk-delete action mode. Its single action commits the adapter's pending
	 * removals, and leaving the mode by any route cancels the removal state and clears mMode.
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuItemCompat.setShowAsAction(menu.add(R.string.delete),
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu does not change after it is created.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// overRemove applies the selection before finish is called; finish then triggers
			// onDestroyActionMode, which calls cancelRemove afterwards.
			adapter.overRemove();
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			adapter.cancelRemove();
			mMode = null;
		}
	}
}
