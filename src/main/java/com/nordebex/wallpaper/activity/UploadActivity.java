/*
 * Lists the user's wallpaper albums from the endpoints in an Api2Album passed as JSON in the
 * intent, and lets the user create, open, search, delete or upload into albums. onCreate parses
 * that album API and loads its list asynchronously into UploadAdapter. When uploads are enabled,
 * it also adds a header row that opens the create-album dialog. Album rows open UploadListActivity
 * for a result, and each row's two buttons route through upload and search. Creating an album, a
 * refreshing upload result or a change reported by the list screen clears the adapter and
 * refetches apiAlbum.list, which OnJsonParsed then refills, while deletion removes the row
 * locally.
 */
package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.LoveConfig;
import com.nordebex.wallpaper.library.Settings;
import com.nordebex.wallpaper.model.Api2Album;
import com.nordebex.wallpaper.model.Api2AlbumAllowSize;
import com.nordebex.wallpaper.model.Api2AlbumItem;
import com.nordebex.wallpaper.model.Api2Albums;
import com.nordebex.wallpaper.model.Api2Result;

import java.util.TreeMap;

public class UploadActivity extends BaseActivity implements JsonEx.OnJsonParsedListener<Api2Albums>, AdapterView.OnItemClickListener
{
	/**
	 * This value is the request code for UploadListActivity and also the help menu item's id. The
	 * list screen signals a change by returning this same value as its result code.
	 */
	private static final int REQUEST_LIST = 0x2001;
	private Api2Album apiAlbum;
	/**
	 * Read from the "hide" extra and only passed on to UploadListActivity.
	 */
	private boolean hideSomeInfo = false;
	private UploadAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		apiAlbum = JsonEx.parse(getIntent().getStringExtra("api.album"), Api2Album.class);
		if (apiAlbum == null)
		{
			finish();
		}
		else
		{
			hideSomeInfo = getIntent().getBooleanExtra("hide", false);
			ListView list = new ListView(this);
			setContentView(list);
			String name = getIntent().getStringExtra("name");
			if (Common.stringHasContent(name))
			{
				setTitle(name);
			}
			adapter = new UploadAdapter(this);
			if (UploadingActivity.enableUpload(apiAlbum))
			{
				View header = getLayoutInflater().inflate(R.layout.upload_header, null);
				list.addHeaderView(header);
			}
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
			setBusy(true);
			JsonEx.parseUrlAsync(apiAlbum.list, Api2Albums.class, this);
			LoveConfig config = Settings.configHelper(this);
			// The tip shows on the first visit only, because the flag defaults to true and is
			// saved as false once shown.
			if (config.get("upload.helper", boolean.class, true))
			{
				showTip();
				config.set("upload.helper", false).save();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Rows report their adapter id, which is used here as the index into adapter. A header row
		// added to a ListView reports a negative id, so it falls through to the create-album
		// dialog.
		int index = (int) id;
		if (index >= 0)
		{
			Api2AlbumItem item = adapter.getItem(index);
			startActivityForResult(new Intent(this, UploadListActivity.class)
					.putExtra("json", JsonEx.toJSONString(item))
					.putExtra("api.album", JsonEx.toJSONString(apiAlbum))
					.putExtra("hide", hideSomeInfo), REQUEST_LIST);
			return;
		}
		final EditText text = new EditText(this);
		Common.alert(this).setTitle("创建新专辑").setView(text).setPositiveButton("创建", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				String name = text.getText().toString().trim();
				// The name is trimmed first, so an entry of only spaces counts as empty.
				if (Common.stringHasContent(name))
				{
					setBusy(true);
					TreeMap<String, String> params = new TreeMap<String, String>();
					params.put("name", name);
					HttpEx.postAsync(apiAlbum.create, params, new Http.OnPostComplete()
					{
						@Override
						public void onComplete(String source, Object... args)
						{
							Api2Result result = JsonEx.parse(source, Api2Result.class);
							if (result != null)
							{
								// State 0 means success, so the list is cleared and refetched.
								// busy stays set until that refetch's OnJsonParsed clears it. Any
								// other state shows the server's info text.
								if (result.state == 0)
								{
									adapter.clear();
									adapter.notifyDataSetChanged();
									JsonEx.parseUrlAsync(apiAlbum.list, Api2Albums.class, UploadActivity.this);
									return;
								}
								Common.showMessage(UploadActivity.this, result.info);
							}
							else
							{
								Common.showMessage(UploadActivity.this, "专辑创建失败，请稍候重试。");
							}
							setBusy(false);
						}
					});
				}
				else
				{
					Common.showMessage(UploadActivity.this, "专辑名称不能为空");
				}
			}
		}).setNegativeButton(R.string.cancel, null).create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item reuses REQUEST_LIST as its id, which onOptionsItemSelected matches to show the
		// tip.
		MenuItem item = menu.add(Menu.NONE, REQUEST_LIST, Menu.NONE, "帮助");
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == REQUEST_LIST)
		{
			showTip();
		}
		return super.onOptionsItemSelected(item);
	}

	public void showTip()
	{
		// For sizes 1080x1920 and 720x1280, the loop builds "1080x1920,720x1280," and the trailing
		// comma is then removed. An empty array passes an empty string.
		String message = "";
		Api2AlbumAllowSize[] list = apiAlbum.allow_list;
		if (list != null)
		{
			StringBuilder sb = new StringBuilder();
			for (Api2AlbumAllowSize size : list)
			{
				sb.append(size.width).append("x").append(size.height).append(",");
			}
			if (sb.length() > 0)
			{
				sb.deleteCharAt(sb.length() - 1);
			}
			message += getString(R.string.mine_upload_helper, sb.toString());
		}
		else
		{
			// A null allow list means the device cannot upload, so a notice comes first and "无"
			// fills the size slot.
			message += "当前机型不支持上传壁纸功能！\n\n";
			message += getString(R.string.mine_upload_helper, "无");
		}
		Common.alert(this).setTitle(R.string.help).setMessage(message).setPositiveButton(R.string.sure, null).create().show();
	}

	@Override
	public void OnJsonParsed(String address, Api2Albums json)
	{
		setBusy(false);
		if (json != null)
		{
			// Each fetched item is given the album API's private flag before it is added for
			// display.
			boolean lp = apiAlbum.$private();
			for (Api2AlbumItem item : json.data)
			{
				item.$private = lp;
			}
			adapter.add(json.data);
			adapter.notifyDataSetChanged();
		}
		else if (adapter.getCount() == 0)
		{
			// A failed fetch only prompts when nothing is shown yet. Retry refetches the list, and
			// cancelling the dialog closes the screen.
			AlertDialog dialog = Common.alert(this).setTitle(R.string.str_network_failed).setMessage(R.string.str_network_failed_content).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					JsonEx.parseUrlAsync(apiAlbum.list, Api2Albums.class, UploadActivity.this);
				}
			}).create();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					finish();
				}
			});
			dialog.show();
		}
	}

	public void upload(Api2AlbumItem item)
	{
		UploadingActivity.selectImage(UploadActivity.this, apiAlbum, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// handle returns a positive value when the result belongs to the upload flow, and only
		// 16386 among those triggers a refresh. Otherwise, a REQUEST_LIST round trip that came
		// back with REQUEST_LIST as its result code also refreshes the list.
		int result = UploadingActivity.handle(this, requestCode, resultCode, data);
		if (result > 0)
		{
			if (result == 16386)
			{
				adapter.clear();
				adapter.notifyDataSetChanged();
				JsonEx.parseUrlAsync(apiAlbum.list, Api2Albums.class, this);
			}
		}
		else if (requestCode == REQUEST_LIST && resultCode == REQUEST_LIST)
		{
			adapter.clear();
			adapter.notifyDataSetChanged();
			JsonEx.parseUrlAsync(apiAlbum.list, Api2Albums.class, this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void search(final Api2AlbumItem item)
	{
		Common.alert(this).setTitle("请选择")
				.setItems(new String[]{String.format("搜索『%s』", item.name), "删除专辑"}, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						if (which == 0)
						{
							// The {kw} placeholder in the tag search URL template is replaced with
							// the URI-encoded album name.
							String url = LoveApplication.current().api2Index.tag.image;
							startActivity(new Intent(UploadActivity.this, TagActivity.class)
									.putExtra("url", url.replace("{kw}", Uri.encode(item.name)))
									.putExtra("name", item.name));
							return;
						}
						else if (which == 1)
						{
							// Albums that still hold images are refused here without contacting
							// the server.
							if (item.count > 0)
							{
								Common.showMessage(UploadActivity.this, "该专辑下有图片，不能删除！");
							}
							else
							{
								setBusy(true);
								JsonEx.parseUrlByPostAsync(apiAlbum.remove, "album_id=" + item.album_id, Api2Result.class, new JsonEx.OnJsonParsedListener<Api2Result>()
								{
									@Override
									public void OnJsonParsed(String address, Api2Result json)
									{
										setBusy(false);
										if (json != null)
										{
											if (json.state == 0)
											{
												Common.showMessage(UploadActivity.this, "删除成功");
												// On success the row is removed from the adapter
												// directly instead of refetching the list.
												adapter.remove(item);
												adapter.notifyDataSetChanged();
												return;
											}
											Common.showMessage(UploadActivity.this, json.info);
										}
										else
										{
											Common.showMessage(UploadActivity.this, R.string.networkfail);
										}
									}
								});
							}
						}
					}
				}).setPositiveButton(R.string.cancel, null).create().show();
	}

	/**
	 * Each row shows the album cover, name and image count, plus two buttons whose clicks come
	 * back to onClick with the row's item as their tag.
	 */
	public class UploadAdapter extends BaseAdapter<Api2AlbumItem> implements View.OnClickListener
	{
		public UploadAdapter(Activity context)
		{
			super(context, null, R.layout.upload_ablum_item);
		}

		@Override
		public void onClick(View v)
		{
			// The item comes from the tag that bindView sets on both buttons.
			Api2AlbumItem item = (Api2AlbumItem) v.getTag();
			if (v.getId() == R.id.button1)
			{
				upload(item);
			}
			else if (v.getId() == R.id.button2)
			{
				search(item);
			}
		}

		@Override
		protected void initView(View view)
		{
			Controls c = new Controls();
			c.text1 = (TextView) view.findViewById(R.id.text1);
			c.text2 = (TextView) view.findViewById(R.id.text2);
			c.button1 = view.findViewById(R.id.button1);
			c.button2 = view.findViewById(R.id.button2);
			c.image1 = (ImageView) view.findViewById(R.id.image1);
			c.button1.setOnClickListener(this);
			c.button2.setOnClickListener(this);
			// The upload button is hidden when the album API does not allow uploads, just as the
			// header row is left out.
			if (!UploadingActivity.enableUpload(apiAlbum))
			{
				c.button1.setVisibility(View.GONE);
			}
			view.setTag(c);
		}

		@Override
		protected void bindView(View view, Api2AlbumItem item)
		{
			Controls c = (Controls) view.getTag();
			BitmapTask.loadBitmap(item.cover, c.image1, 80);
			c.text1.setText(item.name);
			c.text2.setText(String.format("%d张", item.count));
			// The tags are set on every bind because recycled rows are reused for different items.
			c.button1.setTag(item);
			c.button2.setTag(item);
		}

		/**
		 * A view holder built once per row in initView and kept in the row's tag, so bindView
		 * avoids repeated view lookups.
		 */
		public class Controls
		{
			public TextView text1;
			public TextView text2;
			public View button1;
			public View button2;
			public ImageView image1;
		}
	}
}
