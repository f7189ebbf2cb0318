/*
 * Presents a folder browser in a dialog, starting on external storage, where the user walks
 * directories, can create a subfolder, and confirms a target folder or, when enabled, picks a
 * file. The constructor inflates the layout and routes every button to this object's onClick.
 * createData rebuilds the shared data list for a folder and moves currentPath there, after which
 * callers notify the adapter. Setters should run before showAlertDialog, which loads the first
 * folder and records it as sourcePath. The chosen File goes to the registered CompleteEvent, and
 * the list adapter loads .jpg thumbnails off the UI thread.
 */
package com.nordebex.wallpaper.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Common;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveAsAlertDialog implements View.OnClickListener
{
	/**
	 * Callback receiving this dialog and the chosen folder or file; called from the confirm button
	 * and, when file selection is on, from tapping a file.
	 */
	public interface CompleteEvent extends EventListener
	{
		public abstract void Complete(SaveAsAlertDialog item, File path);
	}
	private CompleteEvent mEventObserver;
	/**
	 * Row maps with a "title" (entry name) and an "icon" that is either a drawable resource id or,
	 * for .jpg files, the file path; cleared and refilled by createData.
	 */
	private ArrayList<HashMap<String, Object>> data;
	/**
	 * Folder currently shown; starts at the external storage root and changes only through
	 * createData.
	 */
	private File currentPath = null;
	private SimpleAdapter adapter;
	private Context mContext;
	private View rootView;
	private TextView textView;
	/**
	 * Row holding the new-folder name field and its create and cancel buttons, hidden until the
	 * create-folder button is pressed.
	 */
	private View llPath;
	private Button btnCancel;
	private Button btCreate;
	private EditText etPath;
	private Button btFolder;
	/**
	 * When false, confirming is refused while currentPath equals sourcePath.
	 */
	private boolean enableSelectSubFolder = true;
	/**
	 * When true, confirming first checks with Common.testFolderCanWrite that currentPath is
	 * writable.
	 */
	private boolean enableTestWritable = true;
	private View llParent;
	private Dialog mDialog;
	/**
	 * Files appear in the list only when this is set; directories are always listed.
	 */
	private boolean enableListFile = false;
	private boolean enableSelectFile = false;
	/**
	 * Passed to listFiles; null lists every entry.
	 */
	private java.io.FileFilter fileFilter = null;
	private Object tag;
	
	/**
	 * Folder the dialog was opened on, compared against currentPath when enableSelectSubFolder is
	 * false.
	 */
	private File sourcePath = null;
	
	public SaveAsAlertDialog(Context context)
	{
		mContext = context;
		currentPath = Environment.getExternalStorageDirectory();
		data = new ArrayList<HashMap<String, Object>>();
		//根据文件类型处理图标显示
		adapter = new SaveAdapter(mContext, data, R.layout.save_item,
				new String[] { "title", "icon" }, new int[] { R.id.text1,
						R.id.image1 });
		rootView = LayoutInflater.from(mContext).inflate(R.layout.save, null);
		llPath = rootView.findViewById(R.id.llPath);
		textView = (TextView) rootView.findViewById(R.id.txPath);
		btCreate = (Button) rootView.findViewById(R.id.btnCreate);
		btCreate.setOnClickListener(this);

		btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		etPath = (EditText) rootView.findViewById(R.id.etPath);
		llPath.setVisibility(View.GONE);

		btFolder = (Button) rootView.findViewById(R.id.btKeyguard);
		btFolder.setOnClickListener(this);

		llParent = rootView.findViewById(R.id.llParent);
		llParent.setOnClickListener(this);

		ListView listView = (ListView) rootView.findViewById(R.id.lvPath);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				@SuppressWarnings("unchecked")
				HashMap<String, Object> item = (HashMap<String, Object>) parent
						.getAdapter().getItem(position);
				// Row titles are bare names, so the entry is resolved against the folder being
				// shown.
				File taget = new File(currentPath, (String) item.get("title"));
				// Opening a directory replaces the list contents, so the adapter must be told to
				// redraw.
				if (taget.isDirectory())
				{
					createData(taget);
					adapter.notifyDataSetChanged();
					textView.setText(currentPath.getPath());
				} else if (enableSelectFile && taget.isFile() && taget.exists())
				{
					if (mEventObserver != null)
					{
						mEventObserver.Complete(SaveAsAlertDialog.this, taget);
					}
					mDialog.cancel();
				}
			}
		});

		rootView.findViewById(R.id.btDefault).setOnClickListener(this);
		rootView.findViewById(R.id.btSigned).setOnClickListener(this);

		mDialog = new MessageDialog(mContext);
		mDialog.setContentView(rootView);
	}

	public void setEnableSelectSubFolder(boolean enable)
	{
		this.enableSelectSubFolder = enable;
	}

	public void setEnableTestWritable(boolean enable)
	{
		this.enableTestWritable = enable;
	}

	public void setEnableListFile(boolean enable)
	{
		this.enableListFile = enable;
	}

	public void setEnableSelectFile(boolean enable)
	{
		this.enableSelectFile = enable;
	}
	
	public void setFileFilter(java.io.FileFilter filter)
	{
		fileFilter = filter;
	}

	/**
	 * Shows or hides the button that opens the new-folder row.
	 */
	public void setEnableCreateFolder(boolean enable)
	{
		rootView.findViewById(R.id.btKeyguard).setVisibility(enable ? View.VISIBLE : View.GONE);
	}
	
	public void setSureButtonText(int text)
	{
		Button button = ((Button) rootView.findViewById(R.id.btDefault));
		button.setText(text);
	}

	public void setTag(Object tag)
	{
		this.tag = tag;
	}

	public Object getTag()
	{
		return tag;
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED; any other state, read-only included,
	 * returns false.
	 */
	public static boolean readAble()
	{
		boolean fExistsFlag = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			fExistsFlag = true;
		}
		return fExistsFlag;
	}

	/**
	 * Opens on dir, falling back to currentPath when null and to its parent when dir is a file, so
	 * a file path starts the browser in its folder; returns false and shows a message without
	 * opening when storage is not mounted.
	 */
	public boolean showAlertDialog(File dir)
	{
		boolean result = false;
		if (readAble())
		{
			if (dir == null)
			{
				dir = currentPath;
			}
			if (dir.isFile())
			{
				dir = dir.getParentFile();
			}
			createData(dir);
			sourcePath = dir;
			mDialog.show();
			result = true;
		} else
		{
			Common.showMessage(mContext, R.string.sdcard_failded);
		}
		return result;
	}

	/**
	 * Returns true only when file ends up an existing directory; then it becomes currentPath, the
	 * path label and up row are refreshed and data is refilled, and the caller must call
	 * notifyDataSetChanged. An existing plain file returns false with nothing changed.
	 */
	private boolean createData(File file)
	{
		boolean result = false;
		// mkdir creates one level only, so a name whose parent is missing is not created and falls
		// to the message below.
		if (!file.exists())
		{
			file.mkdir();
		}
		if (file.exists())
		{
			if (file.isDirectory())
			{
				llPath.setVisibility(View.GONE);
				currentPath = file;
				textView.setText(currentPath.getPath());
				data.clear();
				// The root has no parent, so the up row is hidden there.
				if (file.getParentFile() != null)
				{
					llParent.setVisibility(View.VISIBLE);
				} else
				{
					llParent.setVisibility(View.GONE);
				}
				result = true;
				// Entries keep the order listFiles gives; a null result (unreadable folder) leaves
				// the list empty while still returning true.
				File[] files = file.listFiles(fileFilter);
				if (files != null)
				{
					for (File item : files)
					{
						if (item.isDirectory())
						{
							HashMap<String, Object> hm = new HashMap<String, Object>();
							hm.put("title", item.getName());
							hm.put("icon", R.drawable.directory);
							data.add(hm);
						} else if (item.isFile() && enableListFile)
						{
							HashMap<String, Object> hm = new HashMap<String, Object>();
							hm.put("title", item.getName());
							// The suffix test is case-sensitive: "a.jpg" gets its path as icon and
							// a thumbnail, "a.JPG" gets the generic file drawable.
							if (item.getName().endsWith(".jpg"))
							{
								hm.put("icon", item.getPath());
							} else
							{
								hm.put("icon", R.drawable.file);
							}
							data.add(hm);
						}
					}
				}
			}
		} else
		{
			Common.showMessage(mContext, "非法目录名或目标路径只读.");
		}
		return result;
	}

	/**
	 * Dialog-button listener that reports currentPath to the observer without the source-folder or
	 * writability checks.
	 */
	protected class CompleteOnClickListenter implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (mEventObserver != null)
			{
				mEventObserver.Complete(SaveAsAlertDialog.this, currentPath);
			}
		}
	}

	public void setOnCompleteEvent(CompleteEvent observer)
	{
		mEventObserver = observer;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btDefault:
			{
				boolean result = true;
				// Example: opened on /sdcard/Pictures with this off, confirming there shows a
				// message; after entering /sdcard/Pictures/a it succeeds.
				if (!enableSelectSubFolder)
				{
					if (currentPath.equals(sourcePath))
					{
						Common.showMessage(mContext,
							R.string.save_as_alert_dialog_is_source_folder);
						result = false;
					}
				}
				// Skipped when the source-folder check already failed, so at most one message
				// shows.
				if (result && enableTestWritable)
				{
					result = Common.testFolderCanWrite(currentPath);
					if (!result)
					{
						Common.showMessage(mContext,
							R.string.save_as_alert_dialog_cant_write);
					}
				}
				if (result)
				{
					// Here the dialog is cancelled before the observer is called, the reverse of
					// the file-tap order.
					mDialog.cancel();
					if (mEventObserver != null)
					{
						mEventObserver.Complete(SaveAsAlertDialog.this,
							currentPath);
					}
				}
				break;
			}
			// Opens the new-folder row with an empty name, shows the keyboard and focuses the
			// field.
			case R.id.btKeyguard:
				etPath.setText(null);
				llPath.setVisibility(View.VISIBLE);
				((InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				etPath.requestFocus();
				break;
			case R.id.btSigned:
				mDialog.cancel();
				break;
			// Moves up one level; ignored at the root.
			case R.id.llParent:
				if (currentPath.getParentFile() != null)
				{
					createData(currentPath.getParentFile());
					adapter.notifyDataSetChanged();
				}
				break;
			// The typed name is taken relative to currentPath; on success createData has already
			// moved into the new folder, so the row is hidden and the list redrawn.
			case R.id.btnCreate:
				if (createData(new File(currentPath, etPath.getText()
						.toString())))
				{
					InputMethodManager imm = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etPath.getWindowToken(), 0);
					llPath.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					textView.setText(currentPath.getPath());
				}
				break;
			case R.id.btnCancel:
			{
				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etPath.getWindowToken(), 0);
				llPath.setVisibility(View.GONE);
				break;
			}
		}
	}

	public void cancel()
	{
		this.mDialog.cancel();
	}

	/**
	 * SimpleAdapter binds Integer icon values through setViewImage(ImageView, int) and other
	 * values through the String overload, which this class turns into background thumbnail loads.
	 */
	private class SaveAdapter extends SimpleAdapter
	{
		
		public SaveAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to)
		{
			super(context, data, resource, from, to);
		}

		@Override
		public void setViewImage(ImageView v, int value)
		{
			// Clearing the tag makes any pending Task for this recycled ImageView see a mismatch
			// and leave the image alone.
			v.setTag(null);
			super.setViewImage(v, value);
		}

		@Override
		public void setViewImage(ImageView v, String value)
		{
			Task task = new Task(v, value);
			task.execute();
		}
		
		/**
		 * Decodes a downscaled thumbnail off the UI thread; the ImageView tag holds the path the
		 * task was started for, so a row reused for another entry is not overwritten.
		 */
		private class Task extends AsyncTask<Void, Void, Bitmap>
		{
			private String source;
			private ImageView image;
			public Task(ImageView image, String source)
			{
				this.image = image;
				this.source = source;
				this.image.setTag(source);
			}
			
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				// Skips decoding when the view was rebound before the task ran.
				if (source.equals(image.getTag()))
				{
					File file = new File(source);
					if (file.exists() && file.isFile())
					{
						BitmapFactory.Options op = new BitmapFactory.Options();
						// First pass reads only the dimensions without allocating pixels.
						op.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(source, op);
						op.inSampleSize = 10;
						if (op.outWidth > 0 && op.outHeight > 0)
						{
							float dp = mContext.getResources().getDimensionPixelSize(R.dimen.save_dialog_image_size);
							// Sample is the larger side divided by the target size, rounded: a
							// 1000x800 image with a 100 px target gives max(10, 8) = 10, decoding
							// at about 100x80.
							int sample = Math.round(Math.max(op.outWidth / dp, op.outHeight / dp));
							op = new BitmapFactory.Options();
							op.inSampleSize = sample;
							return BitmapFactory.decodeFile(source, op);
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap result)
			{
				// A failed or skipped decode falls back to the file drawable, but only if the view
				// still belongs to this path.
				if (result != null)
				{
					if (source.equals(image.getTag()))
					{
						image.setImageBitmap(result);
					}
				} else if (source.equals(image.getTag()))
				{
					image.setImageResource(R.drawable.file);
				}
				super.onPostExecute(result);
			}
		}
	}
}
