/*
 * Feeds a ViewPager one full-size image page per Api2Tag, loading each picture with BitmapTask and
 * cancelling the load when the page is destroyed. Each page carries its Api2Tag as the view tag,
 * and the shared onClick opens a screen, web page, app install or menu entry based on the item's
 * type, then sends a request to the item's analyze address.
 */
package com.nordebex.wallpaper.controls;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.MenuFragment;
import com.nordebex.wallpaper.activity.AppActivity;
import com.nordebex.wallpaper.activity.GameActivity;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.activity.SubjectActivity;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.model.Api2Tag;

import java.util.List;

public class SliderPagerAdapter extends PagerAdapter implements View.OnClickListener
{
	private final List<Api2Tag> mItems;
	private final Context mContext;
	
	public SliderPagerAdapter(Context context, List<Api2Tag> items)
	{
		mContext = context;
		mItems = items;
	}
	
	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object o)
	{
		// instantiateItem returns the page view itself as its key, so identity is the match.
		return  view == o;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		ImageView image = new ImageXView(mContext);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		image.setLayoutParams(lp);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Api2Tag item = mItems.get(position);
		container.addView(image);
		BitmapTask.loadBitmap(item.image, image, -1);
		image.setOnClickListener(this);
		// Read back in onClick to know which item was tapped.
		image.setTag(item);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// Cancels any pending bitmap load for the page before it leaves the container.
		BitmapTask.cancelPotentialWork((View) object);
		container.removeView((View) object);
	}

	@Override
	public void onClick(View view)
	{
		Api2Tag item = (Api2Tag) view.getTag();
		// Type comparisons ignore case; an unknown type opens nothing but still sends the request
		// at the end.
		if ("special".equalsIgnoreCase(item.type))
		{
			Intent intent = new Intent(mContext, SubjectActivity.class);
			intent.putExtra("name", item.name);
			intent.putExtra("url", item.detail);
			mContext.startActivity(intent);
		} else if ("shop".equalsIgnoreCase(item.type))
		{
			Common.goWeb(mContext, item.detail, item.name);
		} else if ("game".equalsIgnoreCase(item.type) || "soft".equalsIgnoreCase(item.type))
		{
			// With silder false and a non-empty url the app is installed directly; otherwise the
			// detail screen opens.
			if (!item.silder && Common.stringHasContent(item.url))
			{
				Common.InstallApk(mContext, item.url, item.name);
			} else
			{
				Intent intent = new Intent(mContext, AppActivity.class);
				// The whole list goes through the application dictionary and the position as an
				// index, so the detail screen can page through every item.
				LoveApplication.current().putDictionary("data", mItems);
				intent.putExtra("index", mItems.indexOf(item));
				mContext.startActivity(intent);
			}
		} else if ("phone_case_diy".equalsIgnoreCase(item.type))
		{
			// Acts only when hosted by MainActivity; any other context does nothing.
			if (mContext instanceof MainActivity)
			{
				((MainActivity) mContext).menuSelected(MenuFragment.Menu.Diy);
			}
		} else if ("other".equalsIgnoreCase(item.type))
		{
			Common.goWeb(mContext, item.detail, item.name);
		} else if ("puzzle_event".equalsIgnoreCase(item.type))
		{
			mContext.startActivity(new Intent(mContext, GameActivity.class));
		}
		// Sent for every tap, whatever the type.
		HttpEx.requestAsync(mContext, item.analyze, false, null);
	}
}
