/*
 * Shows an app recommendation page: one featured header item, three category buttons, and a
 * two-column staggered grid. If the index has a "stroll" browse entry, onCreate starts two
 * asynchronous loads: the JSON app list, which arrives in OnJsonParsed, and an ad list from
 * DevInit, which arrives in getAdListSucceeded. Whichever arrives first, dianle inserts the
 * converted ad entries into mData at fixed spacing, and _dianle buffers ads that arrive before the
 * grid has any data. Clicks open a web page, the app detail activity or a category list, depending
 * on the tag type.
 */
package com.nordebex.wallpaper.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.etsy.android.grid.StaggeredGridView;
import com.nordebex.DevInit;
import com.nordebex.GetAdListListener;
import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.AppActivity;
import com.nordebex.wallpaper.activity.AppsActivity;
import com.nordebex.wallpaper.controls.AppAdapter;
import com.nordebex.wallpaper.controls.UnScrollListView;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2AppUrls;
import com.nordebex.wallpaper.model.Api2Apps;
import com.nordebex.wallpaper.model.Api2Browse;
import com.nordebex.wallpaper.model.Api2Index;
import com.nordebex.wallpaper.model.Api2Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainAppFragment extends BaseFragment implements JsonEx.OnJsonParsedListener<Api2Apps>, AdapterView.OnItemClickListener, View.OnClickListener, GetAdListListener
{
	private AppAdapter mAdapter;
	private ArrayList<Api2Tag> mData;
	private StaggeredGridView list;

	private AppAdapter mHeaderAdapter;
	private ArrayList<Api2Tag> mHeaderData;
	private Api2AppUrls mUrls;
	private int shop = 0;
	/**
	 * Ad entries waiting to be merged into mData; dianle empties it once they are merged.
	 */
	ArrayList<Api2Tag> _dianle = new ArrayList<Api2Tag>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mData = new ArrayList<Api2Tag>();
		mAdapter = new AppAdapter(getActivity(), mData);
		mHeaderData = new ArrayList<Api2Tag>();
		mHeaderAdapter = new AppAdapter(getActivity(), mHeaderData);

		Api2Index index = LoveApplication.current().api2Index;
		if (index != null)
		{
			// Both loads start only when the index and its "stroll" entry exist; otherwise both
			// lists stay empty.
			Api2Browse browse = index.getBrowse("stroll");
			if (browse != null)
			{
				JsonEx.parseUrlAsync(browse.api, Api2Apps.class, this);
				DevInit.getList(getActivity(), 1, 20, this);
			}
		}
	}

	@Override
	public void scrollTop()
	{
		if (list != null)
		{
			list.setSelection(0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The header list shows mHeaderData, which receives only the first supported tag from the
		// JSON result.
		UnScrollListView headerView = new UnScrollListView(getActivity());
		headerView.setAdapter(mHeaderAdapter);
		headerView.setOnItemClickListener(this);

		View buttonView = inflater.inflate(R.layout.app_header, null);
		buttonView.findViewById(R.id.tvGame).setOnClickListener(this);
		buttonView.findViewById(R.id.tvApp).setOnClickListener(this);
		buttonView.findViewById(R.id.tvShop).setOnClickListener(this);

		list = new StaggeredGridView(getActivity()) {
			
		// Tracks total movement since the last down event to decide whether the gesture is mainly
		// horizontal.
		public float xDistance,yDistance,lastX,lastY;
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
            	switch (event.getAction()) {
            	case MotionEvent.ACTION_DOWN:
            	xDistance = yDistance = 0f;
            	lastX = event.getX();
            	lastY = event.getY();
            	break;

            	case MotionEvent.ACTION_MOVE:
            	final float curX = event.getX();
            	final float curY = event.getY();
            	// Distances accumulate as absolute values on each move, so a back-and-forth
            	// sideways swipe still counts as horizontal.
            	xDistance += Math.abs(curX - lastX);
            	yDistance += Math.abs(curY - lastY);
            	lastX = curX;
            	lastY = curY;
            	// 横向滑动时不拦截，交给子视图处理
            	if(xDistance>yDistance)
            	return false;
            	}
            	// Down events, and moves that are not mainly horizontal, go through the grid's
            	// normal interception.
            	return super.onInterceptTouchEvent(event);
				}

			protected void setSelectionInt(int position) {
				throw new AbstractMethodError();
				}
            
        };
		// Two columns in both orientations.
		list.setColumnCountLandscape(2);
		list.setColumnCountPortrait(2);
		list.setColumnCount(2);
		list.setBackgroundResource(R.color.background_dark);

		// Header order puts the featured item above the category buttons.
		list.addHeaderView(headerView);
		list.addHeaderView(buttonView);
		list.setSelector(R.drawable.drawable_transparent);
		list.setCacheColorHint(0);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		return list;
	}

	@Override
	public void onResume()
	{
		if (mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}

		if (mHeaderAdapter != null)
		{
			mHeaderAdapter.notifyDataSetChanged();
		}

		super.onResume();
	}

	@Override
	public void onDestroyView()
	{
		// Drops the view reference so that scrollTop does nothing once the view is gone.
		list = null;
		super.onDestroyView();
	}

	@Override
	public void OnJsonParsed(String url, Api2Apps result)
	{
		if (result != null)
		{
			if (result.data != null)
			{
				for (int i = 0; i < result.data.length; i++)
				{
					Api2Tag tag = result.data[i];
					// Unsupported types are dropped. The first supported tag becomes the header
					// item and later ones go to the grid; mHeaderData is never cleared, so any
					// later result sends all its tags to the grid.
					if (Common.supportAppType(tag.type))
					{
						if (mHeaderData.size() == 0)
						{
							mHeaderData.add(tag);
						}
						else
						{
							mData.add(tag);
						}
					}
				}

				
				// Passing true merges buffered ads even when mData is still empty.
				dianle(true);
				mHeaderAdapter.notifyDataSetChanged();
				mAdapter.notifyDataSetChanged();
			}
		

			// Keeps the category URLs from the first result that has them; later results do not
			// replace them.
			if (mUrls == null)
			{
				mUrls = result.urls;
			}
			shop = result.shop;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (id >= 0)
		{
			Api2Tag tag = (Api2Tag) parent.getAdapter().getItem(position);
			if ("shop".equalsIgnoreCase(tag.type))
			{
				Common.goWeb(getActivity(), tag.detail, tag.name);
			}
			else if ("game".equalsIgnoreCase(tag.type) || "soft".equalsIgnoreCase(tag.type) || "dianle".equalsIgnoreCase(tag.type))
			{
				Intent intent = new Intent(getActivity(), AppActivity.class);
				// The detail activity receives the header and grid items combined through the
				// shared dictionary, and the index is the first position indexOf finds for the
				// clicked tag in that combined list.
				ArrayList<Api2Tag> list = new ArrayList<Api2Tag>(mHeaderData.size() + mData.size());
				list.addAll(mHeaderData);
				list.addAll(mData);
				LoveApplication.current().putDictionary("data", list);
				intent.putExtra("index", list.indexOf(tag));
				startActivity(intent);
			}
			else if ("other".equalsIgnoreCase(tag.type))
			{
				Common.goWeb(getActivity(), tag.detail, tag.name);
			}
			// The analyze request is sent for every click with a non-negative id, whatever the tag
			// type.
			HttpEx.requestAsync(getActivity(), tag.analyze, false, null);
		}
	}

	@Override
	public void onClick(View v)
	{
		// The buttons do nothing until a JSON result has supplied mUrls.
		if (mUrls != null)
		{
			switch (v.getId())
			{
				case R.id.tvGame:
				{
					Intent intent = new Intent(getActivity(), AppsActivity.class);
					intent.putExtra("name", getString(R.string.apps_game));
					intent.putExtra("url", mUrls.game);
					intent.putExtra("type", "game");
					startActivity(intent);
				}
					break;
				case R.id.tvApp:
				{
					Intent intent = new Intent(getActivity(), AppsActivity.class);
					intent.putExtra("name", getString(R.string.apps_app));
					intent.putExtra("url", mUrls.soft);
					intent.putExtra("type", "soft");
					startActivity(intent);
				}
					break;
				case R.id.tvShop:
				{
					Intent intent = new Intent(getActivity(), AppsActivity.class);
					intent.putExtra("name", getString(R.string.apps_shop));
					intent.putExtra("url", mUrls.shop);
					intent.putExtra("type", "shop");
					startActivity(intent);
				}
					break;
				default:
					break;
			}
		}
		
		
	}



	@Override
	public void getAdListSucceeded(List list) {
		if(list != null)
		{
			// Replaces any ads still buffered from an earlier call.
			_dianle.clear();
			for(Object obj : list)
			{
				try
				{
					HashMap<String, Object> data = (HashMap<String, Object>)obj;
					Api2Tag tag = new Api2Tag();
					tag.name = data.get("name").toString();
					tag.url = tag.name;
					tag.text = String.format("大小：%s", data.get("size").toString());
					tag.describe = data.get("description").toString();
					tag.remark = data.get("text").toString();
					tag.image =data.get("icon").toString();
					tag.screenshot = JsonEx.parse(data.get("thumbnail").toString(), String[].class);
					tag.detail = data.get("pack_name").toString();
					tag.tid = Integer.parseInt(data.get("number").toString());
					tag.total = Integer.parseInt(data.get("param").toString());
					tag.type = "dianle";
					_dianle.add(tag);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// Passing false means the ads merge only if mData already has items; otherwise they
			// stay buffered until OnJsonParsed.
			dianle(false);
			// Skips the redraw when the fragment is not attached; mData still holds the merged
			// ads.
			if(isAdded())
			{
				mAdapter.notifyDataSetChanged();
			}
			
		}
	}

	@Override
	public void getAdListFailed(String msg) {
		
	}
	

	/**
	 * Ad i is inserted at index i*2+6, clamped to the end of the list. With 10 items, the ads land
	 * at 6, 8, 10 and 12, each with one earlier item between them, and a fifth ad at index 14
	 * lands at the end.
	 */
	void dianle(boolean isNull)
	{
		
		// 列表已有数据或数据刚解析完时，才插入点乐条目
		if(mData.size()>0 || isNull)
		{
			for(int i=0;i<_dianle.size();i++)
			{
				Api2Tag tag = _dianle.get(i);
				int index = i*2+6;
				if(index >= mData.size())
				{
					index = mData.size() ;
				}
				mData.add(index, tag);
			}
			// If any ads were merged and the total is odd, the last item is removed so the grid
			// ends on a full row; that item may be an ad or an app.
			if(_dianle.size()>0)
			{
				if(mData.size()%2!=0)
				{
					mData.remove(mData.size()-1);
				}
			}
			
			// Clearing the buffer stops the same ads from being inserted a second time.
			_dianle.clear();
		}
		
	}
}
