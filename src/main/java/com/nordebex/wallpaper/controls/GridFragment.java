package com.nordebex.wallpaper.controls;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nordebex.wallpaper.R;

/**
 * Fragment showing a GridView, with a text in its place while the adapter is empty. The adapter
 * outlives the view, so a recreated view shows it again.
 */
public class GridFragment extends Fragment
{
	private ListAdapter mAdapter;
	private GridView mGrid;
	private TextView mEmpty;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FrameLayout frame = new FrameLayout(getActivity());
		mGrid = new GridView(getActivity());
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onListItemClick((GridView) parent, view, position, id);
			}
		});
		frame.addView(mGrid);
		mEmpty = new TextView(getActivity());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		mEmpty.setLayoutParams(lp);
		mEmpty.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.lw_text_size_subtitle));
		mEmpty.setTextColor(ContextCompat.getColor(getActivity(), R.color.summary));
		frame.addView(mEmpty);
		mGrid.setEmptyView(mEmpty);
		mGrid.setAdapter(mAdapter);
		return frame;
	}

	@Override
	public void onDestroyView()
	{
		mGrid = null;
		mEmpty = null;
		super.onDestroyView();
	}

	public void onListItemClick(GridView parent, View view, int position, long id)
	{
	}

	public GridView getListView()
	{
		return mGrid;
	}

	public ListAdapter getListAdapter()
	{
		return mAdapter;
	}

	public void setListAdapter(ListAdapter adapter)
	{
		mAdapter = adapter;
		if (mGrid != null)
			mGrid.setAdapter(adapter);
	}

	public void setEmptyText(CharSequence text)
	{
		mEmpty.setText(text);
	}
}
