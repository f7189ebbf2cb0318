/*
 * Searches by keyword: the key is substituted into the image2 URL, and the response fills a tag
 * list plus a header grid holding at most one row of matching images. Each search is recorded in
 * SearchFragment's history, clears both adapters and runs under the busy flag. Tapping a tag opens
 * TagActivity, and the header button opens the full image results. Tapping a header image reloads
 * the full image list for the current key, finds the tapped image in it, and opens
 * PreviewInfoActivity at that position.
 */
package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.controls.UnScrollGridView;
import com.nordebex.wallpaper.fragment.SearchFragment;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.ImageExAdapter;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2List;
import com.nordebex.wallpaper.model.Api2Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 标签搜索
 */
public class SearchTagActivity extends BaseActivity implements JsonEx.OnJsonParsedListener<Api2List>, AdapterView.OnItemClickListener {
	private UnScrollGridView grid;
	private TextView search;
	private EditText txKey;
	private TextView empty;
	
	private ArrayList<Api2Tag> mData;
	private SearchAdapter mAdapter;
	/**
	 * Template containing {kw}, which is replaced by the URL-encoded key on each search.
	 */
	private String searchUrl;//搜索接口
	private ImageExAdapter headerAdapter;
	/**
	 * Number of grid columns, which is also the cap on how many images the header shows.
	 */
	private int cols;//列表数量
	/**
	 * Key of the latest request, reused for the header button text, the empty message and image
	 * lookups.
	 */
	private String mKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//数据源筛选判断
		if (LoveApplication.current().api2Index == null) {
			Common.showMessage(this, R.string.networkfail);
			finish();
		} else {
			searchUrl = LoveApplication.current().api2Index.tag.image2;
			if (Common.stringIsEmpty(searchUrl))
				finish();
			else {
				cols = Common.getColumnNums(this);
				String query = getIntent().getStringExtra("query");
				//主体界面配置
				setContentView(R.layout.activity_search_tag);
				mData = new ArrayList<Api2Tag>();
				mAdapter = new SearchAdapter(this, mData);
				ListView list1 = (ListView) findViewById(R.id.list1);
				txKey = (EditText) findViewById(R.id.txKey);
				txKey.setText(query);
				txKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
							String key = txKey.getEditableText().toString().trim();
							if (key.length() > 0) {
								Common.hideSoftInput(SearchTagActivity.this);
								request(key.trim());
							}
						}
						return false;
					}
				});
				empty = (TextView) findViewById(R.id.text1);
				//图片内容配置
				View header = LayoutInflater.from(this).inflate(R.layout.search_tag_header, list1, false);
				if (header != null) {
					search = (TextView) header.findViewById(R.id.button1);
					search.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (LoveApplication.current().api2Index == null || LoveApplication.current().api2Index.tag.image == null)
								return;
							String key = txKey.getText().toString().trim();
							// Uses the field's current text, which may differ from mKey if it was
							// edited after the search.
							final String path = LoveApplication.current().api2Index.tag.image.replace("{kw}", Uri.encode(key));
							startActivity(new Intent(SearchTagActivity.this, TagActivity.class)
									.putExtra("url", path).putExtra("name", key));
						}
					});
					grid = (UnScrollGridView) header.findViewById(R.id.grid1);
					grid.setNumColumns(Common.getColumnNums(this));
					headerAdapter = new ImageExAdapter(this);
					grid.setAdapter(headerAdapter);
					grid.setOnItemClickListener(this);
					list1.addHeaderView(header);
				}
				//搜索按钮设置
				ImageButton btnSearch = (ImageButton) findViewById(R.id.btnSearch);
				btnSearch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String key = txKey.getEditableText().toString().trim();
						if (key.length() > 0) {
							Common.hideSoftInput(SearchTagActivity.this);
							request(key.trim());
						}
					}
				});
				//清理按钮
				ImageButton btnClear = (ImageButton) findViewById(R.id.btnClear);
				btnClear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						txKey.setText(null);
					}
				});
				//选项设置
				if (Common.stringHasContent(query))
					request(query.trim());
				//点号设置
				list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Header rows report a negative id through the list's header wrapper and
						// are skipped. The id, not the position, which counts the header, serves
						// as the index into mAdapter.
						if (id >= 0) {
							Api2Tag item = (Api2Tag) mAdapter.getItem((int)id);
							startActivity(new Intent(SearchTagActivity.this, TagActivity.class)
									.putExtra("name", item.name).putExtra("url", item.url));
						}
					}
				});
				list1.setAdapter(mAdapter);
			}
		}
	}

	/**
	 * 请求服务器数据
	 * @param key
	 */
	void request(String key) {
		// Empty keys and calls made while busy are ignored.
		if (!isBusy() && Common.stringIsEmpty(key) == false) {
			mKey = key;
			//历史记录支持
			SearchFragment.addQueryToHistory(this, key);
			String url = searchUrl.replace("{kw}", Uri.encode(mKey));
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			headerAdapter.clear();
			headerAdapter.notifyDataSetChanged();
			setBusy(true);
			// The header button and the empty text stay hidden until the result decides whether to
			// show them.
			search.setVisibility(View.GONE);
			empty.setVisibility(View.GONE);
			JsonEx.parseUrlAsync(url, Api2List.class, this);
		}
	}

	/**
	 * 数据获取
	 */
	@Override
	public void OnJsonParsed(String url, Api2List json) {
		//json解析数据
		if (json != null) {
			// When json is null, nothing is shown, not even the empty text; only busy is cleared
			// afterwards.
			if (json.tags != null && json.tags.length > 0) {
				mAdapter.add(json.tags);
				mAdapter.notifyDataSetChanged();
			}
			//初始化列表配置
			if (json.data != null && json.data.length > 0) {
				grid.setVisibility(View.VISIBLE);
				// At most one row of images is shown. With 3 columns and 5 results, 3 images
				// appear and, since 5 > 3, the button for all images appears too. With 2 results,
				// both show and the button stays hidden.
				int len = Math.min(cols, json.data.length);
				for (int i = 0; i < len; i++) {
					json.data[i].tags = null;
					headerAdapter.add(json.data[i]);
				}
				headerAdapter.notifyDataSetChanged();
				if (json.data.length > cols) {//数据大于列表长度
					search.setVisibility(View.VISIBLE);
					search.setText(getString(R.string.search_image, mKey));
				}
				else//数据不大于列表
					search.setVisibility(View.GONE);
			}
			else {//数据为空
				grid.setVisibility(View.GONE);
				search.setVisibility(View.GONE);
			}
			//数据为空复位判断
			if (headerAdapter.getCount() + mAdapter.getCount() == 0) {
				empty.setText(getString(R.string.search_empty, mKey));
				empty.setVisibility(View.VISIBLE);
			}
		}
		//加载完毕复位重置
		setBusy(false);
	}

	/**
	 * 搜索点号
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, View view, int position, final long id) {
		if (id >= 0) {
			final Api2Item item = (Api2Item) parent.getAdapter().getItem(position);
			// The header holds only the first cols images, so the full image list for mKey is
			// fetched again to open the preview with every result.
			String url = LoveApplication.current().api2Index.tag.image.replace("{kw}", Uri.encode(mKey));
			setBusy(true);
			JsonEx.parseUrlAsync(url, Api2List.class, new JsonEx.OnJsonParsedListener<Api2List>() {
				@Override
				public void OnJsonParsed(String url, Api2List json) {
					setBusy(false);
					// If the load fails, TagActivity is opened on the same URL instead.
					if (json != null) {
						int index = -1;
						// Linear search by key: index stops at the first match, for example 2 when
						// data[2] matches. With no match it reaches data.length and falls back to
						// 0.
						do {
							index++;
						} while (index < json.data.length && json.data[index].key.equals(item.key) == false);
						if (index >= json.data.length)
							index = 0;
						// The full list goes through the application dictionary under "data"; the
						// preview receives the start index and the next page URL.
						LoveApplication.current().putDictionary("data", Arrays.asList(json.data));
						Intent intent = new Intent(SearchTagActivity.this, PreviewInfoActivity.class);
						intent.putExtra("index", index);
						intent.putExtra("url", json.link.next);
						startActivity(intent);
					} else
						startActivity(new Intent(SearchTagActivity.this, TagActivity.class)
								.putExtra("url", url).putExtra("name", mKey));
				}
			});
		}
	}

/**
 * Each row shows the tag name and its total in parentheses.
 */
private class SearchAdapter extends BaseAdapter<Api2Tag> {

	//构造函数
	public SearchAdapter(Activity context, List<Api2Tag> listData) {
		super(context, listData, R.layout.search_tag_item);
	}

	//主体视图
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		//布局视图
		if (convertView == null)
			convertView = mInflater.inflate(resourceId, parent, false);
		//子视图
		TextView text1 = (TextView) convertView.findViewById(R.id.text1);
		TextView text2 = (TextView) convertView.findViewById(R.id.text2);
		//配置赋予
		Api2Tag temp = (Api2Tag) getItem(position);
		text1.setText(temp.name);
		// The count is made invisible, still taking its space, only when both tid and total are 0.
		text2.setText(String.format("(%d)", temp.total));
		//默认展示设置
		text2.setVisibility(temp.tid == 0 && temp.total == 0 ? View.INVISIBLE : View.VISIBLE);

		return convertView;
	}
}
}//end class
