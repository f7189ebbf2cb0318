/*
 * Shows Api2Tag items as list rows: name, text, an optional remark, an action button styled by the
 * tag type, and an icon loaded at a sixth of the screen's smaller dimension. getView inflates
 * app_item once per recycled view, keeps its Controls in the view tag and makes this adapter the
 * button's click listener. init fills the row and stores the Api2Tag on the button. onClick reads
 * that tag back, installs for game or soft, downloads through DevInit for dianle, otherwise opens
 * the web page, then sends the tag's analyze request.
 */
package com.nordebex.wallpaper.controls;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordebex.AdType;
import com.nordebex.DevInit;
import com.nordebex.OnAddPointsListener;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.model.Api2Tag;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class AppAdapter extends BaseAdapter<Api2Tag> implements View.OnClickListener
{
	/**
	 * Icon width passed to BitmapTask as the downsampling and cache width; computed once in the
	 * constructor.
	 */
	private int mw = 0;
	private boolean _remark = true;
	
	/**
	 * Callbacks are empty, so the outcome of a DevInit download is ignored.
	 */
	OnAddPointsListener listener = new OnAddPointsListener()
	{

		@Override
		public void addPointsSucceeded(String adType, String msg, int points)
		{
		}

		@Override
		public void addPointsFailed(String errorMsg)
		{
		}
	};
    
    

	public AppAdapter(Activity context, List<Api2Tag> listData)
	{
		// Resource id 0 is never inflated, because getView is overridden and inflates app_item
		// itself.
		super(context, listData, 0);
		mw = Common.getMinPixels(context) / 6;
	}
	
	public void setRemark(boolean remark){
		_remark = remark;
	}

	@Override
	public void onClick(View v)
	{
		// Only text3 gets this listener, and init stores the row's Api2Tag on it. Type names are
		// compared case-insensitively.
		Api2Tag tag = (Api2Tag) v.getTag();
		if ("game".equalsIgnoreCase(tag.type)
				|| "soft".equalsIgnoreCase(tag.type))
			Common.InstallApk(mContext, tag.url, tag.name);
		else if ("dianle".equalsIgnoreCase(tag.type))
		{
			MobclickAgent.onEvent(mContext, "166");
			DevInit.download(mContext, tag.name, AdType.ADLIST, listener);
		} else
			Common.goWeb(mContext, tag.url, tag.name);
		// 分析数据
		HttpEx.requestAsync(mContext, tag.analyze, false,null);
	}

	static public class Controls
	{
		public TextView text1;
		public TextView text2;
		public TextView text3;
		public TextView text4;
		public ImageView image1;
	}

	/**
	 * Looks the views up once per inflated row; a layout missing one of these ids leaves that
	 * field null.
	 */
	static public Controls ctrl(View v)
	{
		Controls ctrl = new Controls();
		ctrl.text1 = (TextView) v.findViewById(R.id.text1);
		ctrl.text2 = (TextView) v.findViewById(R.id.text2);
		ctrl.text3 = (TextView) v.findViewById(R.id.text3);
		ctrl.text4 = (TextView) v.findViewById(R.id.text4);
		ctrl.image1 = (ImageView) v.findViewById(R.id.image1);
		return ctrl;
	}

	/**
	 * Uses a raw view, always shows the remark, and passes width 0 so init computes it.
	 */
	static public void init(Context context, Api2Tag tag, View v)
	{
		init(context, tag, ctrl(v),true,0);
	}

	/**
	 * A zero mw is recomputed from the screen. For a type that matches none of the branches, text3
	 * keeps whatever background and text it already had, which on a recycled row came from an
	 * earlier item.
	 */
	static public void init(Context context, Api2Tag tag, Controls ctrl, boolean _remark, int mw)
	{
		if(mw==0)
			mw = Common.getMinPixels(context) / 6;
		ctrl.text1.setText(tag.name);
		ctrl.text2.setText(tag.text);
		if (_remark&&Common.stringHasContent(tag.remark))
		{
			ctrl.text4.setText(tag.remark);
			ctrl.text4.setVisibility(View.VISIBLE);
		} else
			ctrl.text4.setVisibility(View.GONE);
		if ("shop".equalsIgnoreCase(tag.type))
		{
			ctrl.text3.setBackgroundResource(R.drawable.app_button_red);
			ctrl.text2.setTextColor(0xFF9C1A19);
			ctrl.text3.setText("抢购");
		} else if ("game".equalsIgnoreCase(tag.type)
				|| "soft".equalsIgnoreCase(tag.type))
		{
			ctrl.text3.setBackgroundResource(R.drawable.app_button_green);
			ctrl.text2.setTextColor(ContextCompat.getColor(context,
					R.color.summary));
			ctrl.text3.setText("安装");
		} else if ("other".equalsIgnoreCase(tag.type))
		{
			ctrl.text3.setBackgroundResource(R.drawable.app_button_blue);
			ctrl.text2.setTextColor(ContextCompat.getColor(context,
					R.color.summary));
			ctrl.text3.setText("详情");
		} else if ("dianle".equalsIgnoreCase(tag.type))
		{
			ctrl.text3.setBackgroundResource(R.drawable.app_button_green);
			ctrl.text2.setTextColor(ContextCompat.getColor(context,
					R.color.summary));
			ctrl.text3.setText("安装");
		}
		ctrl.text3.setTag(tag);
		BitmapTask.loadBitmap(tag.image, ctrl.image1, mw);
	}

	/**
	 * A recycled view reuses the Controls stored in its tag, so findViewById runs only on
	 * inflation.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		Controls ctrl = null;
		if (view == null)
		{
			view = mInflater.inflate(R.layout.app_item, parent, false);
			ctrl = AppAdapter.ctrl(view);
			view.setTag(ctrl);
			ctrl.text3.setOnClickListener(this);
		} else
			ctrl = (Controls) view.getTag();
		final Api2Tag tag = getItem(position);
		init(mContext, tag, ctrl,_remark,mw);
		return view;
	}
}
